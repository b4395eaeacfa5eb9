package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Plain stand-in for Google Analytics (play-services-analytics is served only as an empty facade):
 * hands out trackers that log their hits instead of sending them.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
