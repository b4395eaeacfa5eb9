package com.pribetor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts resumed and paused activities, so that anything can ask whether the app is on screen. The
 * application registers one; the answer is that one's.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static AppLifecycleHandler registered;
    private int resumed;
    private int paused;

    public AppLifecycleHandler() {
        registered = this;
    }

    public static boolean isAppInForeground() {
        return registered != null && registered.resumed > registered.paused;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
