package com.draradex.logging;

import android.util.Log;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * the engine's logging, on android.util.Log.
 */
public class LogUtils {
    public static void log(String tag, ConfigurableLevel level, String message) {
        Log.v(tag, level + ": " + message);
    }

    public static void severe(String tag, Throwable throwable) {
        Log.e(tag, throwable.getMessage(), throwable);
    }
}
