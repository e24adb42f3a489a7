package com.selvolio.chainup.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic on number strings; an empty or null string counts as 0.
 */
public class BigDecimalUtils {

    private static BigDecimal of(String value) {
        return TextUtils.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }

    public static BigDecimal add(String a, String b) {
        return of(a).add(of(b));
    }

    public static BigDecimal sub(String a, String b) {
        return of(a).subtract(of(b));
    }

    public static BigDecimal mul(String a, String b) {
        return of(a).multiply(of(b));
    }

    /** Cuts the number to {@code scale} decimals without rounding. */
    public static String intercept(String value, int scale) {
        return of(value).setScale(scale, RoundingMode.DOWN).toPlainString();
    }

    /** Plain notation (no exponent). */
    public static String showSNormal(String value) {
        return of(value).toPlainString();
    }

    public static String showSNormal(double value) {
        return BigDecimal.valueOf(value).toPlainString();
    }

    /** Drops trailing zeros and a trailing dot: "12.500" gives "12.5", "12.0" gives "12". */
    public static String subZeroAndDot(String value) {
        BigDecimal number = of(value);
        return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
    }
}
