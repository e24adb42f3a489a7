package com.selvolio.chainup.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.selvolio.chainup.R;
import com.selvolio.chainup.app.ChainUpApp;

import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /** 6 to 20 characters with at least one letter and one digit. */
    private static final Pattern PASS = Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)\\S{6,20}$");

    public static String getString(int resId) {
        return ChainUpApp.appContext.getString(resId);
    }

    /** A hint in a smaller text size than the input. */
    public static CharSequence getEditHintString(String hint) {
        SpannableString s = new SpannableString(hint);
        s.setSpan(new AbsoluteSizeSpan(13, true), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** Callers show their own message for a bad address. */
    public static boolean checkEmail(String email) {
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email.trim()).matches();
    }

    /** Shows the format message itself when the password does not fit. */
    public static boolean checkPass(String pass) {
        boolean ok = !TextUtils.isEmpty(pass) && PASS.matcher(pass).matches();
        if (!ok) UIUtils.showToast(getString(R.string.toast_pass_format_error));
        return ok;
    }

    public static boolean checkAssetsPass(String pass) {
        return checkPass(pass);
    }
}
