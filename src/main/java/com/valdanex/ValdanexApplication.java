package com.valdanex;

import android.app.Application;

import com.gallanor.android.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the Google Analytics tracker that the WebView screen reports its events and timings to.
 */
public class ValdanexApplication extends Application {
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
    }

    public static void sendGoogleAnalyticsEvent(String category, String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void sendGoogleAnalyticsTiming(String category, String variable, String label, long duration) {
        tracker.send(new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setVariable(variable)
                .setLabel(label)
                .setValue(duration)
                .build());
    }
}
