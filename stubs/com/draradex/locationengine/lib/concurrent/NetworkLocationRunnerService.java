package com.draradex.locationengine.lib.concurrent;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * runs NetworkLocationRunnables after their delay.
 */
public abstract class NetworkLocationRunnerService {
    public abstract Object scheduleNetworkLocationRunnable(NetworkLocationRunnable networkLocationRunnable, long delayTime);

    public abstract void cancel(Object handle);

    public abstract void destroy();
}
