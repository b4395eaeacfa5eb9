package org.xwalk.core;

import android.webkit.WebView;

/**
 * Plain stand-in for the Crosswalk web runtime (not served): "remote-debugging" hands on to the
 * platform WebView's contents debugging.
 */
public class XWalkPreferences {
    public static void setValue(String key, boolean enabled) {
        if ("remote-debugging".equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
