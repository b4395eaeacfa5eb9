/*
 * When a broadcast arrives, builds a GeofenceManager from the receiver's context and calls its
 * boot-time start for the Google service. The intent is not inspected.
 */
package com.valdanex.geofence.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valdanex.geofence.GeofenceManager;

/**
 * Restarts the Google geofence service after the device boots.
 */
public class GoogleBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("myValdanexMobile", "GoogleBootCompletedReceiver onReceive");
        var geofenceManager = new GeofenceManager(context);
        geofenceManager.startGoogleGeofenceServiceForBoot();
    }
}
