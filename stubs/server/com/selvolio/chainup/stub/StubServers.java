// Stand-in for the exchange's servers as a whole: starts the REST stand-in (ExchangeServer) and the market
// WebSocket stand-in (MarketSocket) on this machine, once per JVM, on the ports of src/main/assets/server.properties.
package com.selvolio.chainup.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class StubServers {
    private StubServers() {}

    /** Starts both servers unless this JVM already did (Robolectric sandboxes load this class more than once). */
    public static void start() {
        if (System.getProperties().putIfAbsent("chainup.stub.started", "true") != null) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/server.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("src/main/assets/server.properties", e);
        }
        try {
            ExchangeServer rest = new ExchangeServer(port(p, "api"));
            rest.start();
            MarketSocket socket = new MarketSocket(port(p, "socket"), rest.state());
            socket.start();
            socket.bound.await(5, TimeUnit.SECONDS);
            System.getProperties().put("chainup.stub.mute", (Runnable) socket::forgetSubscriptions);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the pushes to the sockets opened so far (Robolectric keeps earlier tests' screens alive). */
    public static void muteClients() {
        ((Runnable) System.getProperties().get("chainup.stub.mute")).run();
    }

    private static int port(Properties p, String key) {
        return URI.create(System.getProperty("chainup." + key, p.getProperty(key))).getPort();
    }
}
