/*
 * Reads the versionCode of the running app's own package from the package manager and falls back
 * to 0 when the lookup throws.
 */
package com.selvolio.chainup.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class UpdateHelper {

    /** The installed versionCode, 0 if unknown. */
    public static int getLocalVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
