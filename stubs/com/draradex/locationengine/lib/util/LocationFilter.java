package com.draradex.locationengine.lib.util;

import com.draradex.locationengine.lib.model.ModelLocationData;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * compares location fixes.
 */
public class LocationFilter {
    public static boolean notEqualLatLng(ModelLocationData a, ModelLocationData b) {
        return a.getLatitude() != b.getLatitude() || a.getLongitude() != b.getLongitude();
    }
}
