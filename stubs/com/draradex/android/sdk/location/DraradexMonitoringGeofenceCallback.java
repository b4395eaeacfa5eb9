package com.draradex.android.sdk.location;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * answers whether a geofence id is monitored.
 */
public interface DraradexMonitoringGeofenceCallback
{
    void onMonitoringGeofenceCallback(String geofenceId, boolean monitoring);
}
