package com.draradex.locationengine.lib.data;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * keeps the device awake while the engine works, one hold per tag.
 */
public interface WakeLockDataService {
    void requestWakeLock(String tag);

    void removeWakeLock(String tag);
}
