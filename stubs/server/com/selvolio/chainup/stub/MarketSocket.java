// Stand-in for the exchange's market WebSocket server: answers the app's subscriptions and K-line requests with
// gzip-compressed binary UTF-8 JSON frames computed from MarketState, pushes subscribed channels on a timer and
// sends {"ping":ts} heartbeats. Binds 127.0.0.1 only.
package com.selvolio.chainup.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MarketSocket extends WebSocketServer {
    private final MarketState state;
    /** Per connection: subscribed channel -> id of the newest trade pushed on it (trade channels only). */
    private final Map<WebSocket, Map<String, Long>> subs = new ConcurrentHashMap<>();
    private ScheduledExecutorService timer;
    private long beats;
    /** Open once the port is bound, so the app's first connection is not refused. */
    final CountDownLatch bound = new CountDownLatch(1);

    public MarketSocket(int port, MarketState state) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.state = state;
        setReuseAddr(true);
    }

    @Override public void onStart() {
        timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "market-push"); t.setDaemon(true); return t; });
        timer.scheduleAtFixedRate(this::push, 2, 2, TimeUnit.SECONDS);
        bound.countDown();
    }

    /** Drops every subscription made so far: the screens of an earlier test get no more pushes. */
    void forgetSubscriptions() { subs.values().forEach(Map::clear); }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { subs.put(conn, new ConcurrentHashMap<>()); }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { subs.remove(conn); }

    @Override public void onError(WebSocket conn, Exception ex) { System.err.println("MarketSocket: " + ex); }

    @Override public void onMessage(WebSocket conn, String text) {
        JsonObject msg;
        try { msg = JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { return; }
        if (!msg.has("event") || !msg.has("params")) return;   // pong replies and anything else
        JsonObject params = msg.getAsJsonObject("params");
        String channel = str(params, "channel"), event = msg.get("event").getAsString();
        if (channel == null || symbolOf(channel) == null) return;
        if ("req".equals(event)) {
            JsonObject rep = reply("rep", channel, params);
            int size = params.has("pageSize") ? params.get("pageSize").getAsInt() : 100;
            rep.add("data", channel.contains("_kline_") ? state.klines(symbolOf(channel), after(channel, "_kline_"), size)
                    : state.trades(symbolOf(channel), size));
            send(conn, rep);
        } else if ("sub".equals(event)) {
            Map<String, Long> set = subs.get(conn);
            if (set == null) return;
            set.put(channel, -1L);
            send(conn, reply("subed", channel, params));
            synchronized (set) {   // one pusher at a time per connection, so no trade goes out twice
                JsonObject frame = frame(channel, set);
                if (frame != null) send(conn, frame);
            }
        } else if ("unsub".equals(event)) {
            Map<String, Long> set = subs.get(conn);
            if (set != null) set.remove(channel);
        }
    }

    /** The answer to a request ("rep") or a subscription ("subed"), with the request's cb_id. */
    private static JsonObject reply(String event, String channel, JsonObject params) {
        JsonObject o = new JsonObject();
        o.addProperty("event_rep", event);
        o.addProperty("channel", channel);
        o.addProperty("cb_id", str(params, "cb_id"));
        o.addProperty("ts", System.currentTimeMillis());
        o.addProperty("status", "ok");
        return o;
    }

    /** The push of one channel: {"channel", "ts", "tick"}; null for a channel not served or no new trades. */
    private JsonObject frame(String channel, Map<String, Long> sent) {
        String sym = symbolOf(channel);
        JsonElement tick;
        if (channel.endsWith("_trade_ticker")) {
            JsonObject t = new JsonObject();
            t.addProperty("id", System.currentTimeMillis());
            t.addProperty("ts", System.currentTimeMillis());
            JsonArray rows = new JsonArray();
            long last = sent.getOrDefault(channel, -1L), newest = last;
            for (JsonElement row : state.trades(sym, 30)) {
                long id = row.getAsJsonObject().get("id").getAsLong();
                if (id > last) { rows.add(row); newest = Math.max(newest, id); }
            }
            if (rows.size() == 0) return null;
            sent.put(channel, newest);
            t.add("data", rows);
            tick = t;
        } else if (channel.endsWith("_ticker")) {
            tick = state.ticker(sym);
        } else if (channel.contains("_kline_")) {
            JsonArray rows = state.klines(sym, after(channel, "_kline_"), 1);
            tick = rows.size() == 0 ? null : rows.get(rows.size() - 1);
        } else if (channel.contains("_depth_")) {
            tick = state.depth(sym);
        } else {
            return null;
        }
        if (tick == null) return null;
        JsonObject f = new JsonObject();
        f.addProperty("channel", channel);
        f.addProperty("ts", System.currentTimeMillis());
        f.add("tick", tick);
        return f;
    }

    private void push() {
        try {
            boolean ping = beats++ % 5 == 0;
            for (Map.Entry<WebSocket, Map<String, Long>> e : subs.entrySet()) {
                if (ping) {
                    JsonObject p = new JsonObject();
                    p.addProperty("ping", System.currentTimeMillis());
                    send(e.getKey(), p);
                }
                synchronized (e.getValue()) {
                    for (String channel : e.getValue().keySet()) {
                        JsonObject f = frame(channel, e.getValue());
                        if (f != null) send(e.getKey(), f);
                    }
                }
            }
        } catch (RuntimeException ex) {
            System.err.println("MarketSocket push: " + ex);
        }
    }

    /** "market_btcusdt_kline_1min" -> "btcusdt" if it is a known pair. */
    private String symbolOf(String channel) {
        String[] parts = channel.split("_");
        return parts.length > 2 && "market".equals(parts[0]) && state.symbols().contains(parts[1]) ? parts[1] : null;
    }

    private static String after(String s, String marker) { return s.substring(s.indexOf(marker) + marker.length()); }

    private static String str(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null; }

    private static void send(WebSocket conn, JsonObject json) {
        if (!conn.isOpen()) return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try { conn.send(bytes.toByteArray()); } catch (RuntimeException ignored) { /* closed meanwhile */ }
    }

    @Override public void stop(int timeout) throws InterruptedException {
        if (timer != null) timer.shutdownNow();
        super.stop(timeout);
    }
}
