/*
 * Declares one no-argument callback method for implementers to receive.
 */
package com.valdanex.geofence;

public interface GoogleApiConnected {
    void googleApiConnected();
}
