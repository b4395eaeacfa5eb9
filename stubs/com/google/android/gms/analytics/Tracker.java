package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Plain stand-in for the Google Analytics tracker: logs each hit with its tracking id.
 */
public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.d("myValdanexMobile", "Google Analytics hit for " + trackingId + ": " + hit);
    }
}
