package com.valdanex.geofence.receivers;

import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.valdanex.geofence.GeofenceManager;
import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventReceiver;

/**
 * Receives Draradex geofence events and forwards each one to GeofenceManager as a Play services
 * transition for that geofence id.
 */
public class DraradexEventReceiver extends DraradexGeofenceEventReceiver {

  @Override
  public void onGeofenceEvent(final Context context, final DraradexGeofenceEvent draradexGeofenceEvent) {
    // A new manager is built for every event, and events that are neither ingress nor egress are
    // dropped.
    GeofenceManager manager = new GeofenceManager(context);
    if (draradexGeofenceEvent.isIngress()) {
      manager.handleGeofenceTransitionEvent(draradexGeofenceEvent.getGeofenceId(), Geofence.GEOFENCE_TRANSITION_ENTER);
    }
    else if (draradexGeofenceEvent.isEgress()) {
      manager.handleGeofenceTransitionEvent(draradexGeofenceEvent.getGeofenceId(), Geofence.GEOFENCE_TRANSITION_EXIT);
    }
  }

}
