/*
 * Resolves the server addresses once, when the class is first used. Each key is read from the
 * system property "chainup." plus the key, then from server.properties, then falls back to "". The
 * file comes from the app's assets, or from a path relative to the working directory when there is
 * no app context or no asset.
 */
package com.selvolio.chainup.net.api;

import com.selvolio.chainup.app.ChainUpApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ApiConstants {
    /**
     * This must stay above BASE_URL and SOCKET_ADDRESS. Static fields initialise in order, so
     * otherwise value() would read a null SERVER.
     */
    private static final Properties SERVER = load();

    public static final String BASE_URL = value("api");
    public static final String SOCKET_ADDRESS = value("socket");

    private static String value(String key) {
        return System.getProperty("chainup." + key, SERVER.getProperty(key, ""));
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = open()) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception ignored) {
        }
        // Any failure to open or parse leaves this empty, so every key becomes "" unless a system
        // property supplies it.
        return properties;
    }

    private static InputStream open() throws Exception {
        if (ChainUpApp.appContext != null) {
            try {
                return ChainUpApp.appContext.getAssets().open("server.properties");
            } catch (Exception ignored) {
            }
        }
        File file = new File("src/main/assets/server.properties");
        return file.exists() ? new FileInputStream(file) : null;
    }
}
