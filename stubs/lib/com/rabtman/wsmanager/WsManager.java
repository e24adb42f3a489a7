// Stand-in for rabtman WsManager (com.rabtman.wsmanager, no registry serves it): an OkHttp WebSocket
// that connects again after a failure when asked to, and tells its listener on the main thread; only
// the members the app calls, written from its callers.
package com.rabtman.wsmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rabtman.wsmanager.listener.WsStatusListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WsManager {
    private static final long MAX_RECONNECT_DELAY = 10000;

    private final String wsUrl;
    private final boolean needReconnect;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WsStatusListener wsStatusListener;
    private WebSocket webSocket;
    private volatile boolean connected;
    private volatile boolean stopped;
    private volatile int reconnectCount;

    private WsManager(Builder builder) {
        wsUrl = builder.wsUrl;
        needReconnect = builder.needReconnect;
        client = builder.client;
    }

    public void setWsStatusListener(WsStatusListener wsStatusListener) {
        this.wsStatusListener = wsStatusListener;
    }

    public boolean isWsConnected() {
        return connected;
    }

    public void startConnect() {
        stopped = false;
        connect();
    }

    /** Closes the connection and connects no more. */
    public void stopConnect() {
        stopped = true;
        mainHandler.removeCallbacksAndMessages(null);
        connected = false;
        if (webSocket != null) {
            webSocket.close(1000, "stop");
        }
    }

    private void connect() {
        // A client must be set on the Builder here, while the library builds a default
        // OkHttpClient when none is given.
        client.newWebSocket(new Request.Builder().url(wsUrl).build(), socketListener);
    }

    /** False when there is no open connection to send on. */
    public boolean sendMessage(String msg) {
        WebSocket socket = webSocket;
        return connected && socket != null && socket.send(msg);
    }

    /** Runs on the main thread, unless stopConnect came first or no listener is set. */
    private void tell(final Event event) {
        mainHandler.post(() -> {
            if (!stopped && wsStatusListener != null) event.tell(wsStatusListener);
        });
    }

    private interface Event {
        void tell(WsStatusListener listener);
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            if (stopped) {
                ws.close(1000, "stop");
                return;
            }
            webSocket = ws;
            connected = true;
            reconnectCount = 0;
            tell(l -> l.onOpen(response));
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            tell(l -> l.onMessage(text));
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            tell(l -> l.onMessage(bytes));
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            tell(l -> l.onClosing(code, reason));
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            connected = false;
            tell(l -> l.onClosed(code, reason));
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            connected = false;
            tell(l -> l.onFailure(t, response));
            if (needReconnect && !stopped) {
                // Waits one second more after each failure in a row, ten at most.
                reconnectCount++;
                // The library waits ten seconds more per failure in a row, up to two minutes, so
                // reconnects here come much sooner.
                mainHandler.postDelayed(() -> {
                    if (stopped) return;
                    if (wsStatusListener != null) wsStatusListener.onReconnect();
                    connect();
                }, Math.min(reconnectCount * 1000L, MAX_RECONNECT_DELAY));
            }
        }
    };

    public static class Builder {
        private String wsUrl;
        private boolean needReconnect;
        private OkHttpClient client;

        /**
         * The context is ignored; the library keeps it to skip reconnecting while the device has
         * no network.
         */
        public Builder(Context context) {
        }

        public Builder wsUrl(String wsUrl) {
            this.wsUrl = wsUrl;
            return this;
        }

        public Builder needReconnect(boolean needReconnect) {
            this.needReconnect = needReconnect;
            return this;
        }

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
