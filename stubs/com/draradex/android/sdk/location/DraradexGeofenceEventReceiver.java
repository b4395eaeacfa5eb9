package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * receives one geofence event per broadcast and hands it to onGeofenceEvent.
 */
public abstract class DraradexGeofenceEventReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        DraradexGeofenceEvent event =
            DraradexGeofenceEvent.fromIntent(intent);

        if (event != null)
        {
            onGeofenceEvent(context, event);
        }
    }

    public abstract void onGeofenceEvent(Context context, DraradexGeofenceEvent event);
}
