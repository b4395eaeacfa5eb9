/*
 * Implements the provider contract on the Draradex location API, whose singleton instance does all
 * of the work. Starting only fetches the instance, and adding a geofence registers its ID, centre
 * and radius with DraradexEventReceiver as the target. Removal goes one ID at a time. Stopping
 * destroys the instance only if it is running, then disables the library's boot-completed
 * receiver.
 */
package com.valdanex.geofence.providers;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.geofence.receivers.DraradexEventReceiver;
import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.draradex.android.sdk.location.DraradexLocationProviderApiBootCompletedReceiver;

import java.util.List;

public class DraradexNativeProvider implements NativeGeofenceProvider {
    /**
     * This context is used both for the Draradex instance and for the package manager.
     */
    private final Context mContext;

    public DraradexNativeProvider(Context context) {
        this.mContext = context;
    }

    @Override
    public void startService() {
        Log.d("myValdanexMobile", "Draradex startService");
        // Getting the instance is the only step taken to start the Draradex API.
        DraradexLocationProviderApi.getInstance(mContext);
    }

    @Override
    public void stopService() {
        // The stopped state is checked first because getInstance is the step that starts the API.
        // Calling it here unconditionally would start an API that is stopped just to destroy it
        // again.
        boolean isStopped = DraradexLocationProviderApi.isStopped();
        Log.d("myValdanexMobile", "Draradex stopService. Already stopped? " + isStopped);

        if (!isStopped) {
            DraradexLocationProviderApi.getInstance(mContext).destroy();
        }

        // Disabling the Draradex boot-completed receiver keeps it from running after a reboot.
        // The setting persists until the API next starts, which enables it again. DONT_KILL_APP
        // keeps the app process running.
        ComponentName receiver = new ComponentName(mContext, DraradexLocationProviderApiBootCompletedReceiver.class);

        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    @Override
    public void addOrUpdateGeofence(SimpleGeofence valdanexGeofence) {
        // Latitude and longitude are parsed from the geofence's strings at this point, so a bad
        // coordinate throws before anything is registered.
        Log.d("myValdanexMobile", "Adding Draradex geofence: " + valdanexGeofence.getId());
        // Transition events for this geofence are delivered to DraradexEventReceiver.
        DraradexLocationProviderApi.getInstance(mContext).addGeofence(
                valdanexGeofence.getId(),
                valdanexGeofence.getLatitude(),
                valdanexGeofence.getLongitude(),
                valdanexGeofence.getRadius(),
                DraradexEventReceiver.class);
    }

    @Override
    public void removeGeofencesById(List<String> nativeGeofenceIdsToRemove) {
        Log.d("myValdanexMobile", "Removing Draradex geofences: " + nativeGeofenceIdsToRemove);
        // An empty list returns before getInstance is called, so an empty removal never starts the
        // API.
        if (nativeGeofenceIdsToRemove.size() == 0) {
            return;
        }

        DraradexLocationProviderApi providerApi = DraradexLocationProviderApi.getInstance(mContext);
        // Each ID is removed with its own call, in list order.
        for (String id : nativeGeofenceIdsToRemove) {
            providerApi.removeGeofence(id);
        }

    }
}
