/*
 * Small UI helpers: copying text to the clipboard through the application context, decoding base64
 * images, and switching password or amount fields between masked and plain display while a toggle
 * icon's selected state tracks the switch.
 */
package com.selvolio.chainup.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolio.chainup.app.ChainUpApp;

public class Utils {

    public static void copyString(TextView textView) {
        copyString(textView.getText().toString());
    }

    public static void copyString(String text) {
        ClipboardManager cm = (ClipboardManager) ChainUpApp.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Decodes a base64 image (a "data:...;base64," prefix is allowed); null if it is not one. */
    public static Bitmap stringtoBitmap(String base64) {
        if (base64 == null) return null;
        // The marker may appear anywhere in the string: "data:image/png;base64,AAAA" keeps "AAAA",
        // whatever follows the 7 characters of "base64,".
        int comma = base64.indexOf("base64,");
        String data = comma >= 0 ? base64.substring(comma + 7) : base64;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // Base64.decode throws IllegalArgumentException on malformed input, while bytes that
            // are not an image make decodeByteArray return null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Shows the password in plain text when isShow; the icon's selected state follows. */
    public static void isShowPass(boolean isShow, ImageView icon, EditText editText) {
        editText.setTransformationMethod(isShow ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Puts the cursor back at the end of the text after the display switch.
        editText.setSelection(editText.getText().length());
        icon.setSelected(isShow);
    }

    /** Toggles an amount: hidden (isHidden) becomes shown, shown becomes masked. */
    public static void isShowAssets(boolean isHidden, ImageView icon, TextView textView) {
        // Here the icon is selected while the amount is masked, the opposite of isShowPass.
        textView.setTransformationMethod(isHidden ? null : PasswordTransformationMethod.getInstance());
        icon.setSelected(!isHidden);
    }
}
