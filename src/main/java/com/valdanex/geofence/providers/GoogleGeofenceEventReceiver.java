/*
 * Filters broadcasts aimed at Google geofencing. Location-polling broadcasts and error events are
 * dropped, as are events that are neither enter nor exit. Otherwise, each triggering geofence's
 * request ID is passed to GeofenceManager together with the transition code.
 */
package com.valdanex.geofence.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.valdanex.geofence.GeofenceManager;

import java.util.List;

/**
 * This receives transition events for the Google Geofencing service.
 */
public class GoogleGeofenceEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The polling service delivers its location updates here with the action "poll". They
        // carry no geofence event, so they are dropped before parsing; the match ignores case.
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("poll")) {
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // fromIntent can return null for an intent that carries no geofencing data; the null check
        // must come before hasError.
        if (geofencingEvent == null || geofencingEvent.hasError()) {
            Log.e("myValdanexMobile", "Unable to handle geofence transition: " + (geofencingEvent == null ? "No event" : GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode())));
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        // Dwell and any other transition codes stop here, so GeofenceManager only ever sees enter
        // or exit.
        if (triggeringGeofences == null || (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT)) {
            Log.d("myValdanexMobile", "Unable to handle geofence transition: " + "Geofences = " + (triggeringGeofences == null ? false : true) + " transition = " + geofenceTransition);
            return;
        }

        GeofenceManager geofenceManager = new GeofenceManager(context);
        // One manager handles every geofence in the event, in list order. Each request ID is the
        // SimpleGeofence ID that GoogleNativeProvider registered.
        for (Geofence geofence : triggeringGeofences) {
            geofenceManager.handleGeofenceTransitionEvent(geofence.getRequestId(), geofenceTransition);
        }
    }
}
