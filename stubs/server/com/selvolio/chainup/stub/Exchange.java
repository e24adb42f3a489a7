// Stand-in for the exchange's server: the in-memory state behind the REST stand-in (ExchangeServer) and the market
// WebSocket stand-in (MarketSocket): accounts, balances, the order book with matching, trades, K-lines and the
// seed data of stubs/server/seed.json (coins, markets, pairs, prices, adverts, notices, help, terms).
package com.selvolio.chainup.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Exchange implements MarketState {
    static final BigDecimal ZERO = BigDecimal.ZERO;
    static final int HOUSE = 1;   // the market maker whose orders seed the book; it cannot sign in

    static class User {
        int uid;
        String username = "", countrycode = "", mobile = "", email = "", loginPwd = "", assetPwd = "", googleKey = "",
                newGoogleKey = "", inviteCode, realName = "", certNumber = "";
        int exchangeVerify = 1, googleStatus, mobileStatus, authLevel = -1;
        boolean rebindMobileOk, rebindEmailOk;
        final Map<String, BigDecimal[]> balances = new HashMap<>();   // coin -> {normal, lock}
        final Map<String, String> depositAddresses = new HashMap<>();
    }

    static class Order {
        int id, uid, type;   // type 1 limit, 2 market
        String symbol, side;   // "BUY" / "SELL"
        BigDecimal price, volume, deal = ZERO, dealMoney = ZERO, frozen;   // market buy: volume is quote money
        int status = 1;   // 1 open, 3 partly filled, 2 filled, 4 cancelled
        long ctime = System.currentTimeMillis();
        final List<Trade> trades = new ArrayList<>();
        BigDecimal remain() { return volume.subtract(type == 2 && "BUY".equals(side) ? dealMoney : deal); }
    }

    static class Trade {
        long id, ts;
        String symbol, side;   // the taker's side
        BigDecimal price, vol, buyFee = ZERO, sellFee = ZERO;
    }

    static class Finance {
        int id, uid, type, status;   // type 0 deposit, 1 withdraw, 2 other
        String coin, amount, fee = "0", address = "", label = "";
        long ctime = System.currentTimeMillis();
    }

    JsonObject seed;
    final Map<String, JsonObject> coins = new LinkedHashMap<>();   // "BTC" -> seed coin
    final Map<String, JsonObject> pairs = new LinkedHashMap<>();   // "btcusdt" -> {base, quote, ...}
    final Map<Integer, User> users = new HashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, List<Trade>> trades = new HashMap<>();   // oldest first
    final List<Finance> finances = new ArrayList<>();
    final List<JsonObject> addresses = new ArrayList<>();   // withdraw addresses {id, uid, symbol, address, label, ...}
    int nextId;
    BigDecimal feeRate;

    public Exchange() { reset(); }

    public synchronized void reset() {
        try (Reader r = open()) { seed = JsonParser.parseReader(r).getAsJsonObject(); } catch (Exception e) {
            throw new IllegalStateException("stubs/server/seed.json", e);
        }
        coins.clear(); pairs.clear(); users.clear(); orders.clear(); trades.clear(); finances.clear(); addresses.clear();
        nextId = 10000;
        feeRate = seed.get("feeRate").getAsBigDecimal();
        for (JsonElement c : seed.getAsJsonArray("coins")) coins.put(c.getAsJsonObject().get("name").getAsString(), c.getAsJsonObject());
        User house = new User();
        house.uid = HOUSE;
        users.put(HOUSE, house);
        for (Map.Entry<String, JsonElement> m : seed.getAsJsonObject("markets").entrySet())
            for (JsonElement b : m.getValue().getAsJsonArray()) {
                JsonObject p = b.getAsJsonObject();
                String base = p.get("base").getAsString(), sym = (base + m.getKey()).toLowerCase();
                p.addProperty("quote", m.getKey());
                p.addProperty("symbol", sym);
                pairs.put(sym, p);
                seedMarket(sym, p.get("price").getAsBigDecimal(), p.get("volume").getAsBigDecimal());
            }
    }

    private static Reader open() throws Exception {
        if (Files.exists(Paths.get("stubs/server/seed.json")))
            return Files.newBufferedReader(Paths.get("stubs/server/seed.json"), StandardCharsets.UTF_8);
        return new InputStreamReader(Exchange.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8);
    }

    /** A past of house trades (a random walk that ends at the seed price) and a book of house orders around it. */
    private void seedMarket(String sym, BigDecimal price, BigDecimal vol) {
        Random rnd = new Random(sym.hashCode());
        List<Trade> list = new ArrayList<>();
        double p = price.doubleValue();
        long ts = System.currentTimeMillis();
        for (int i = 0; i < 2400; i++) {   // one a minute for the last 5 hours, then one per 20 minutes for 29 days
            long step = i < 300 ? 60_000L : 20 * 60_000L;
            Trade t = new Trade();
            t.id = 2400 - i; t.ts = ts -= step; t.symbol = sym; t.side = rnd.nextBoolean() ? "BUY" : "SELL";
            t.price = scale(sym, BigDecimal.valueOf(p), true);
            t.vol = scale(sym, vol.multiply(BigDecimal.valueOf(0.05 + rnd.nextDouble() * 0.3)), false);
            list.add(0, t);
            p = p * (1 + (rnd.nextDouble() - 0.5) * (i < 300 ? 0.002 : 0.01));
        }
        trades.put(sym, list);
        for (int i = 1; i <= 8; i++)
            for (String side : new String[]{"BUY", "SELL"}) {
                BigDecimal at = price.multiply(BigDecimal.valueOf(1 + ("BUY".equals(side) ? -i : i) * 0.002));
                BigDecimal v = scale(sym, vol.multiply(BigDecimal.valueOf(0.2 + rnd.nextDouble())), false);
                credit(users.get(HOUSE), "BUY".equals(side) ? quote(sym) : base(sym), "BUY".equals(side) ? at.multiply(v) : v);
                place(users.get(HOUSE), sym, side, 1, scale(sym, at, true), v);
            }
    }

    // ---- coins, pairs, balances

    String base(String sym) { return pairs.get(sym).get("base").getAsString(); }
    String quote(String sym) { return pairs.get(sym).get("quote").getAsString(); }

    BigDecimal scale(String sym, BigDecimal v, boolean price) {
        return v.setScale(pairs.get(sym).get(price ? "pricePrecision" : "volumePrecision").getAsInt(), RoundingMode.DOWN);
    }

    BigDecimal[] bal(User u, String coin) { return u.balances.computeIfAbsent(coin, k -> new BigDecimal[]{ZERO, ZERO}); }

    void credit(User u, String coin, BigDecimal v) { BigDecimal[] b = bal(u, coin); b[0] = b[0].add(v); }

    /** Moves v from available to frozen; false when the available balance is short. */
    boolean freeze(User u, String coin, BigDecimal v) {
        BigDecimal[] b = bal(u, coin);
        if (b[0].compareTo(v) < 0) return false;
        b[0] = b[0].subtract(v); b[1] = b[1].add(v);
        return true;
    }

    void unfreeze(User u, String coin, BigDecimal v) { BigDecimal[] b = bal(u, coin); b[1] = b[1].subtract(v); b[0] = b[0].add(v); }

    void spendFrozen(User u, String coin, BigDecimal v) { BigDecimal[] b = bal(u, coin); b[1] = b[1].subtract(v); }

    /** Value of an amount of coin in BTC through the pairs' last prices (0 when no pair joins them). */
    BigDecimal toBtc(String coin, BigDecimal v) {
        if ("BTC".equals(coin)) return v;
        if (pairs.containsKey(coin.toLowerCase() + "btc")) return v.multiply(last(coin.toLowerCase() + "btc"));
        if (pairs.containsKey("btc" + coin.toLowerCase())) return v.divide(last("btc" + coin.toLowerCase()), 8, RoundingMode.DOWN);
        if (pairs.containsKey(coin.toLowerCase() + "usdt")) return toBtc("USDT", v.multiply(last(coin.toLowerCase() + "usdt")));
        return ZERO;
    }

    Finance finance(User u, int type, String coin, String amount, int status) {
        Finance f = new Finance();
        f.id = ++nextId; f.uid = u.uid; f.type = type; f.coin = coin; f.amount = amount; f.status = status;
        finances.add(0, f);
        return f;
    }

    // ---- orders

    /** Freezes the funds, fills against the book (price-time priority) and leaves a limit rest open; null if short. */
    Order place(User u, String sym, String side, int type, BigDecimal price, BigDecimal volume) {
        boolean buy = "BUY".equals(side);
        BigDecimal frozen = buy ? (type == 1 ? price.multiply(volume) : volume) : volume;
        if (!freeze(u, buy ? quote(sym) : base(sym), frozen)) return null;
        Order o = new Order();
        o.id = ++nextId; o.uid = u.uid; o.symbol = sym; o.side = side; o.type = type; o.price = price; o.volume = volume;
        o.frozen = frozen;
        while (o.remain().signum() > 0) {
            Order best = null;
            for (Order r : orders.values())
                if (r.symbol.equals(sym) && r.side.equals(buy ? "SELL" : "BUY") && open(r)
                        && (best == null || (buy ? r.price.compareTo(best.price) < 0 : r.price.compareTo(best.price) > 0))) best = r;
            if (best == null || type == 1 && (buy ? best.price.compareTo(price) > 0 : best.price.compareTo(price) < 0)) break;
            BigDecimal vol = best.remain();
            if (type == 2 && buy) vol = vol.min(scale(sym, o.remain().divide(best.price, 12, RoundingMode.DOWN), false));
            else vol = vol.min(o.remain());
            if (vol.signum() <= 0) break;
            fill(buy ? o : best, buy ? best : o, best.price, vol, side);
        }
        if (type == 2 || o.remain().signum() == 0) finish(o);
        orders.put(String.valueOf(o.id), o);
        return o;
    }

    boolean open(Order o) { return o.status == 1 || o.status == 3; }

    private void fill(Order buy, Order sell, BigDecimal price, BigDecimal vol, String takerSide) {
        String sym = buy.symbol, b = base(sym), q = quote(sym);
        BigDecimal money = price.multiply(vol);
        Trade t = new Trade();
        t.id = ++nextId; t.ts = System.currentTimeMillis(); t.symbol = sym; t.side = takerSide; t.price = price; t.vol = vol;
        t.buyFee = vol.multiply(feeRate); t.sellFee = money.multiply(feeRate);
        User bu = users.get(buy.uid), su = users.get(sell.uid);
        spendFrozen(bu, q, money); buy.frozen = buy.frozen.subtract(money); credit(bu, b, vol.subtract(t.buyFee));
        spendFrozen(su, b, vol); sell.frozen = sell.frozen.subtract(vol); credit(su, q, money.subtract(t.sellFee));
        for (Order o : new Order[]{buy, sell}) {
            o.deal = o.deal.add(vol); o.dealMoney = o.dealMoney.add(money); o.trades.add(t);
            o.status = o.remain().signum() == 0 ? 2 : 3;
            if (o.status == 2) finish(o);
        }
        trades.get(sym).add(t);
    }

    /** Ends an order: frees what is still frozen; an unfilled rest makes it cancelled. */
    void finish(Order o) {
        User u = users.get(o.uid);
        if (o.frozen.signum() > 0) unfreeze(u, "BUY".equals(o.side) ? quote(o.symbol) : base(o.symbol), o.frozen);
        o.frozen = ZERO;
        o.status = o.remain().signum() == 0 || o.type == 2 && o.deal.signum() > 0 ? 2 : 4;
    }

    BigDecimal last(String sym) { List<Trade> l = trades.get(sym); return l.get(l.size() - 1).price; }

    // ---- MarketState

    @Override public synchronized List<String> symbols() { return new ArrayList<>(pairs.keySet()); }

    @Override public synchronized JsonObject ticker(String sym) {
        long from = System.currentTimeMillis() - 86_400_000L;
        BigDecimal open = null, high = null, low = null, vol = ZERO, amount = ZERO;
        for (Trade t : trades.get(sym)) {
            if (t.ts < from) { open = t.price; continue; }
            if (open == null) open = t.price;
            high = high == null ? t.price : high.max(t.price);
            low = low == null ? t.price : low.min(t.price);
            vol = vol.add(t.vol); amount = amount.add(t.vol.multiply(t.price));
        }
        BigDecimal close = last(sym);
        JsonObject o = new JsonObject();
        o.addProperty("open", n(open));
        o.addProperty("high", n(high == null ? close : high));
        o.addProperty("low", n(low == null ? close : low));
        o.addProperty("close", n(close));
        o.addProperty("vol", n(vol));
        o.addProperty("amount", n(amount.setScale(8, RoundingMode.DOWN)));
        o.addProperty("rose", n(close.subtract(open).divide(open, 4, RoundingMode.HALF_UP)));
        return o;
    }

    @Override public synchronized JsonArray klines(String sym, String period, int n) {
        long len = periodMillis(period), end = System.currentTimeMillis() / len * len + len, start = end - n * len;
        JsonArray rows = new JsonArray();
        List<Trade> list = trades.get(sym);
        BigDecimal close = list.get(0).price;
        int i = 0;
        while (i < list.size() && list.get(i).ts < start) close = list.get(i++).price;
        for (long at = start; at < end; at += len) {
            if (i < list.size() && list.get(i).ts < at + len) close = list.get(i).price;   // a candle opens at its first trade
            BigDecimal open = close, high = close, low = close, vol = ZERO, amount = ZERO;
            for (; i < list.size() && list.get(i).ts < at + len; i++) {
                Trade t = list.get(i);
                high = high.max(t.price); low = low.min(t.price); close = t.price;
                vol = vol.add(t.vol); amount = amount.add(t.vol.multiply(t.price));
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", at / 1000);
            r.addProperty("open", n(open)); r.addProperty("high", n(high)); r.addProperty("low", n(low)); r.addProperty("close", n(close));
            r.addProperty("vol", n(vol)); r.addProperty("amount", n(amount.setScale(8, RoundingMode.DOWN)));
            rows.add(r);
        }
        return rows;
    }

    static long periodMillis(String p) {
        long m = 60_000L;
        switch (p) {
            case "5min": return 5 * m;
            case "15min": return 15 * m;
            case "30min": return 30 * m;
            case "60min": return 60 * m;
            case "1day": return 1440 * m;
            case "1week": return 7 * 1440 * m;
            case "1month": return 30 * 1440 * m;
            default: return m;   // "1min" and the time-sharing line
        }
    }

    @Override public synchronized JsonArray trades(String sym, int n) {
        JsonArray a = new JsonArray();
        List<Trade> list = trades.get(sym);
        for (int i = list.size() - 1; i >= 0 && a.size() < n; i--) {
            Trade t = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id); o.addProperty("side", t.side); o.addProperty("price", n(t.price));
            o.addProperty("vol", n(t.vol)); o.addProperty("amount", n(t.price.multiply(t.vol)));
            o.addProperty("ts", t.ts); o.addProperty("ds", time(t.ts));
            a.add(o);
        }
        return a;
    }

    @Override public synchronized JsonObject depth(String sym) {
        JsonObject o = new JsonObject();
        for (String side : new String[]{"SELL", "BUY"}) {
            Map<BigDecimal, BigDecimal> levels = new java.util.TreeMap<>("BUY".equals(side) ? java.util.Collections.reverseOrder() : null);
            for (Order r : orders.values())
                if (r.symbol.equals(sym) && r.side.equals(side) && open(r)) levels.merge(r.price, r.remain(), BigDecimal::add);
            JsonArray rows = new JsonArray();
            for (Map.Entry<BigDecimal, BigDecimal> e : levels.entrySet()) {
                if (rows.size() == 20) break;
                JsonArray row = new JsonArray();
                row.add(n(e.getKey())); row.add(n(e.getValue()));
                rows.add(row);
            }
            o.add("SELL".equals(side) ? "asks" : "buys", rows);
        }
        return o;
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    static String time(long ms) { return TIME.format(Instant.ofEpochMilli(ms)); }

    /** A JSON number written plainly (no exponent). */
    static Number n(BigDecimal v) { return new com.google.gson.internal.LazilyParsedNumber(s(v)); }

    static String s(BigDecimal v) { return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString(); }
}
