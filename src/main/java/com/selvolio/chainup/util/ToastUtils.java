/*
 * Shows short toasts through the application context: showToast from the main thread, and
 * toastOnUIThread from any thread by posting to a Handler on the main looper. showCusToast shows a
 * centred toast with an icon. showToast drops empty or null messages.
 */
package com.selvolio.chainup.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.selvolio.chainup.app.ChainUpApp;

public class ToastUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Toast.makeText(ChainUpApp.appContext, msg, Toast.LENGTH_SHORT).show();
    }

    /** Safe from any thread. */
    public static void toastOnUIThread(final String msg) {
        mainHandler.post(() -> showToast(msg));
    }

    /** A centred toast with an icon above the text. */
    public static void showCusToast(Context context, String msg, int iconRes) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // A plain TextView replaces the toast's standard layout, so the toast gets no background
        // of its own.
        android.widget.TextView text = new android.widget.TextView(context);
        text.setText(msg);
        text.setGravity(Gravity.CENTER);
        text.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        toast.setView(text);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
