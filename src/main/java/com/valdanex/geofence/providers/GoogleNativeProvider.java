/*
 * Implements the provider contract on the Google Play geofencing client. Each geofence becomes a
 * circle that never expires and watches for enter and exit. All geofences share one broadcast
 * PendingIntent aimed at GoogleGeofenceEventReceiver, and removal goes by request ID. Starting and
 * stopping only run the location polling service. The client and the PendingIntent are created on
 * first use and cached for this instance, and add or remove results are only logged.
 */
package com.valdanex.geofence.providers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.valdanex.geofence.models.SimpleGeofence;

import java.util.List;

public class GoogleNativeProvider implements NativeGeofenceProvider {
    /**
     * This is created on first use by getClient and then reused for every call on this instance.
     */
    private GeofencingClient mClient;
    private final Context mContext;
    private PendingIntent mPendingIntent;

    public GoogleNativeProvider(Context context) {
        this.mContext = context;
    }

    @Override
    public void startService() {
        Log.d("myValdanexMobile", "Starting Google service");
        GoogleGeofenceLocationPollingService.start(mContext);
    }

    @Override
    public void stopService() {
        Log.d("myValdanexMobile", "Stopping Google service");
        GoogleGeofenceLocationPollingService.stop(mContext);
    }

    @Override
    public void addOrUpdateGeofence(SimpleGeofence valdanexGeofence) {
        Log.d("myValdanexMobile", "Adding Google geofence: " + valdanexGeofence.getId());
        // The call is asynchronous: it returns before the add succeeds or fails. Play services
        // replaces any existing geofence with the same request ID, which is what makes this an
        // add-or-update.
        getClient().addGeofences(buildGeofencingRequest(valdanexGeofence), getPendingIntent())
                .addOnSuccessListener((aVoid) -> {
                    Log.d("myValdanexMobile", "Google geofence added successfully: " + valdanexGeofence.getId());
                }).addOnFailureListener( e -> {
                    Log.e("myValdanexMobile", "Google geofence failed: " + valdanexGeofence.getId(), e);
                });
    }

    @Override
    public void removeGeofencesById(List<String> nativeGeofenceIdsToRemove) {
        Log.d("myValdanexMobile", "Removing Google geofences: " + nativeGeofenceIdsToRemove);

        // An empty list returns without calling the client or logging a result.
        if (nativeGeofenceIdsToRemove.size() == 0) {
            return;
        }

        // The strings given here must be the request IDs, which equal the SimpleGeofence IDs set
        // in buildGeofencingRequest.
        getClient().removeGeofences(nativeGeofenceIdsToRemove)
                .addOnSuccessListener((aVoid) -> {
                    Log.d("myValdanexMobile", "Google geofences removed: " + nativeGeofenceIdsToRemove);
                }).addOnFailureListener((e) -> {
                    Log.e("myValdanexMobile", "Google geofences were not removed: " + nativeGeofenceIdsToRemove, e);
                });
    }

    private GeofencingClient getClient() {
        if (mClient != null) {
            return mClient;
        }

        return mClient = LocationServices.getGeofencingClient(mContext);
    }

    private PendingIntent getPendingIntent() {
        // The PendingIntent is cached so every add on this instance uses the same one.
        if (mPendingIntent != null) {
            return mPendingIntent;
        }

        // Request code 22 and the absence of an action set these broadcasts apart from the polling
        // service's "poll" broadcasts, which the receiver drops.
        Intent intent = new Intent(mContext, GoogleGeofenceEventReceiver.class);

        return mPendingIntent = PendingIntent.getBroadcast(
                mContext,
                22,
                intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private GeofencingRequest buildGeofencingRequest(SimpleGeofence valdanexGeofence) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId(valdanexGeofence.getId())
                .setCircularRegion(valdanexGeofence.getLatitude(), valdanexGeofence.getLongitude(), valdanexGeofence.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        return new GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofence(geofence)
                .build();
    }
}
