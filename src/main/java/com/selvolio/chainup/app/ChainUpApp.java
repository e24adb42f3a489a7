/*
 * Keeps the application object in a static Context once onCreate runs, for code without one.
 */
package com.selvolio.chainup.app;

import android.app.Application;
import android.content.Context;

public class ChainUpApp extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
