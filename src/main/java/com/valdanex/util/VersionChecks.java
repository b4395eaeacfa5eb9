package com.valdanex.util;

import android.os.Build;

import com.gallanor.android.R;

public class VersionChecks {
    public static int getNotificationIcon() {
        // Lollipop and later use valdanex_mono; earlier versions get valdanex.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.valdanex_mono;
        }
        return R.drawable.valdanex;
    }
}
