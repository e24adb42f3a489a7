package com.selvolio.chainup.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvolio.chainup.app.ChainUpApp;

public class SpUtils {

    public static final String SYMBOLS = "symbols";

    private static SharedPreferences sp;

    /**
     * Every instance replaces the shared static preferences, so a SpUtils must be constructed
     * before the static methods are used. Without preferences, the app's "symbols" file is used.
     */
    public SpUtils(SharedPreferences preferences) {
        sp = preferences != null ? preferences : ChainUpApp.appContext.getApplicationContext()
                .getSharedPreferences(SYMBOLS, Context.MODE_PRIVATE);
    }

    public static void saveSymbols( String value) {
        sp.edit().putString(SYMBOLS, value).apply();
    }

    public static String getSymbols() {
        return sp.getString(SYMBOLS, "");
    }


}
