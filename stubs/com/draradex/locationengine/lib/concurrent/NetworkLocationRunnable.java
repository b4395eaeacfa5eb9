package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.model.ModelLocationData;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * work that runs after a delay, with a new network fix when one came.
 */
public interface NetworkLocationRunnable extends Runnable {
    void runOnNetworkLocationData(ModelLocationData networkLocationData);
}
