/*
 * Keeps the geofence list in SimpleGeofenceStore in step with a native geofence provider and
 * reports crossings to the server through GeofenceNetwork. Adding or replacing geofences writes
 * the store and registers them with the provider. It then sends an acknowledgement for every
 * stored geofence that has an acknowledgement link. A transition event looks up the stored
 * geofence, records the crossing in GeofenceCrossingStore and POSTs to the geofence's transition
 * link. Network failures are handed to GeofenceHttpRetryWorker. The provider is created on first
 * use and chosen by Android version.
 */
package com.valdanex.geofence;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.google.gson.Gson;
import com.valdanex.Constants;
import com.valdanex.geofence.http.GeofenceHttpRetryWorker;
import com.valdanex.geofence.models.GeofenceCrossingStore;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.geofence.models.SimpleGeofenceStore;
import com.valdanex.geofence.providers.GoogleNativeProvider;
import com.valdanex.geofence.providers.NativeGeofenceProvider;
import com.valdanex.geofence.providers.DraradexNativeProvider;
import com.valdanex.util.PermissionUtil;

import java.util.List;

public class GeofenceManager {
    private final SimpleGeofenceStore simpleGeofenceStore;
    private final GeofenceCrossingStore geofenceCrossingStore;
    private NativeGeofenceProvider mProvider;
    private Context mContext;

    public GeofenceManager(Context context) {
        this.mContext = context;
        this.simpleGeofenceStore = new SimpleGeofenceStore(mContext);
        this.geofenceCrossingStore = new GeofenceCrossingStore(mContext);
    }

    /**
     * Only later network calls and retries see the new context. The stores, and any provider
     * already created, keep the context they were built with.
     */
    public void updateActivity(ReactActivity context) {
        this.mContext = context;
    }

    public void handleGeofenceTransitionEvent(String geofenceId, int transitionType) {
        var geofenceNetwork = new GeofenceNetwork(this.mContext);
        var geofence = this.simpleGeofenceStore.getGeofence(geofenceId);
        // An id with no stored geofence is logged and dropped: no crossing is recorded and no
        // request is sent.
        if (geofence == null) {
            Log.e(Constants.APPTAG, "Tried to handle a crossing for a null geofence");
        }
        else {
            // The crossing is stored before the POST, so it is kept even if every send attempt
            // fails.
            this.geofenceCrossingStore.addCrossing(transitionType, geofence);

            final String href = geofence.getTransitionHref(transitionType);

            // Only retryable network errors are scheduled again. A status of 300 or above goes to
            // onFinalError, which is not overridden here, so it is not retried.
            geofenceNetwork.sendTransitionNotification(href, new GeofenceNetwork.Completer() {
                @Override
                public void onRetryableError() {
                    GeofenceHttpRetryWorker.retryTransitionNotification(
                            href, GeofenceManager.this.mContext);
                }
            });
        }
    }

    /**
     * Runs after every add or replace and covers all stored geofences, so a geofence that was
     * already acknowledged is acknowledged again each time.
     */
    private void acknowledgeGeofences() {
        var geofenceNetwork = new GeofenceNetwork(this.mContext);
        var allGeofences = this.simpleGeofenceStore.getAll();
        for (var geofence : allGeofences) {
            var href = geofence.getHrefAcknowledge();
            // Links that are null, empty or the literal text null are skipped.
            if (href != null && !href.isEmpty() && !href.equals("null")) {
                geofenceNetwork.acknowledgeGeofence(href, new GeofenceNetwork.Completer() {
                    @Override
                    public void onRetryableError() {
                        GeofenceHttpRetryWorker.retryGeofenceAcknowledgement(
                                href, GeofenceManager.this.mContext);
                    }
                });
            }
        }
    }

    public void setGeofences(List<SimpleGeofence> geofences) {
        // The removable ids are computed from the old stored list before the store is cleared,
        // because after clearing that list is gone.
        List<String> removableIds = NativeGeofenceProvider.removableGeofenceIds(simpleGeofenceStore.getAll(), geofences);
        this.getProvider().removeGeofencesById(removableIds);
        this.simpleGeofenceStore.clear();

        for (SimpleGeofence g : geofences) {
            this.simpleGeofenceStore.setGeofence(g);
            this.getProvider().addOrUpdateGeofence(g);
        }

        this.acknowledgeGeofences();
    }

    public void addGeofence(SimpleGeofence geofence) {
        this.simpleGeofenceStore.setGeofence(geofence);
        this.getProvider().addOrUpdateGeofence(geofence);

        this.acknowledgeGeofences();
    }

    public void startGeofenceService() {
        this.getProvider().startService();
    }

    public void startGoogleGeofenceServiceForBoot() {
        // Below Android 12 this returns at once; getProvider chooses GoogleNativeProvider only
        // from that version on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        var geofences = this.simpleGeofenceStore.getAll();
        // With nothing stored there is nothing to restore, so the provider is not started.
        if (geofences.size() == 0) {
            return;
        }

        if (!PermissionUtil.checkPermissions(
                this.mContext,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }
        )) {
            return;
        }

        // Re-register the stored geofences with the provider
        this.setGeofences(geofences);
        this.getProvider().startService();
    }

    public void stopGeofenceService() {
        this.getProvider().stopService();
    }

    public String getGeofenceCrossingsAsJSON() {
        var allCrossings = this.geofenceCrossingStore.getAll();
        // Serialises every stored crossing to a JSON string with Gson.
        return new Gson().toJson(allCrossings);
    }

    /**
     * The provider is cached after the first call. Android 12 (S) and later use
     * GoogleNativeProvider, and older versions use DraradexNativeProvider. Either one is built
     * with the context held at that moment.
     */
    private NativeGeofenceProvider getProvider() {
        if (this.mProvider != null) {
            return this.mProvider;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(Constants.APPTAG, "Using Google geofencing");
            this.mProvider = new GoogleNativeProvider(this.mContext);
        } else {
            Log.d(Constants.APPTAG, "Using Draradex geofencing");
            this.mProvider = new DraradexNativeProvider(this.mContext);
        }

        return this.mProvider;
    }
}
