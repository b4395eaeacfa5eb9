package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.model.ModelLocationData;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * hands location fixes to its listeners while any listens, and tells when updates stop coming.
 */
public interface LocationDataService {
    interface OnLocationDataListener {
        void onLocationData(ModelLocationData aLocation);
    }

    interface OnLocationUpdateTimeoutListener {
        void onLocationUpdateTimeout();
    }

    void requestLocationDataUpdates(OnLocationDataListener listener);

    void removeLocationDataUpdates(OnLocationDataListener listener);

    void addLocationUpdateTimeoutListener(OnLocationUpdateTimeoutListener listener);

    void removeLocationUpdateTimeoutListener(OnLocationUpdateTimeoutListener listener);
}
