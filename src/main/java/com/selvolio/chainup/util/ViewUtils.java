package com.selvolio.chainup.util;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;

public class ViewUtils {

    /** A short snackbar, green for a success, red for a failure. */
    public static void showSnackBar(View view, String msg, boolean isSuccess) {
        if (view == null || msg == null) return;
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_SHORT);
        snackbar.getView().setBackgroundColor(isSuccess ? Color.parseColor("#2E9E5B") : Color.parseColor("#D64541"));
        snackbar.show();
    }
}
