package com.valdanex.geofence.receivers;

import android.content.Context;

import com.valdanex.geofence.GeofenceManager;
import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventReceiver;

/**
 * Receives Draradex geofence events and forwards each one to GeofenceManager as a numeric
 * transition for that geofence id.
 */
public class DraradexEventReceiver extends DraradexGeofenceEventReceiver {

  @Override
  public void onGeofenceEvent(final Context context, final DraradexGeofenceEvent draradexGeofenceEvent) {
    // A new manager is built for every event, and events that are neither ingress nor egress are
    // dropped.
    GeofenceManager manager = new GeofenceManager(context);
    // Transition codes: 1 = enter, 2 = exit.
    if (draradexGeofenceEvent.isIngress()) {
      manager.handleGeofenceTransitionEvent(draradexGeofenceEvent.getGeofenceId(), 1);
    }
    else if (draradexGeofenceEvent.isEgress()) {
      manager.handleGeofenceTransitionEvent(draradexGeofenceEvent.getGeofenceId(), 2);
    }
  }

}
