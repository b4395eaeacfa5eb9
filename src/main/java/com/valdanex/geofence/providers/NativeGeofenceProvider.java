/*
 * Defines the operations shared by the geofence providers, plus a helper that finds which
 * registered geofences should be removed.
 */
package com.valdanex.geofence.providers;

import com.valdanex.geofence.models.SimpleGeofence;

import java.util.List;
import java.util.stream.Collectors;

public interface NativeGeofenceProvider {
    void startService();
    void stopService();

    void addOrUpdateGeofence(SimpleGeofence valdanexGeofence);
    void  removeGeofencesById(List<String> nativeGeofenceIdsToRemove);

    static List<String> removableGeofenceIds(List<SimpleGeofence> nativeGeofences, List<SimpleGeofence> valdanexGeofences) {
        // The helper returns the IDs from the first list that are missing from the second, in the
        // first list's order; for example, native [a, b, c] and active [b] give [a, c]. removeAll
        // drops every copy of a matching ID.
        List<String> nativeIds = nativeGeofences.stream().map(SimpleGeofence::getId).collect(Collectors.toList());
        List<String> activeIds = valdanexGeofences.stream().map(SimpleGeofence::getId).collect(Collectors.toList());
        nativeIds.removeAll(activeIds);
        return nativeIds;
    }
}
