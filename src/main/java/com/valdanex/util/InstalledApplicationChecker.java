/*
 * Reports whether a package with the given name is installed, treating the package manager's
 * not-found exception as false.
 */
package com.valdanex.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstalledApplicationChecker {
    public static boolean isAppInstalled(Context context, String appName) {
        boolean installed = false;

        try {
            context.getPackageManager().getApplicationInfo(appName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return installed;
    }
}
