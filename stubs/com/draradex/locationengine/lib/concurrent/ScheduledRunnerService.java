package com.draradex.locationengine.lib.concurrent;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * runs Runnables after a delay.
 */
public interface ScheduledRunnerService {
    Object schedule(Runnable runnable, long delayTime);

    Object submit(Runnable runnable);

    void cancel(Object pendingIntent);

    void destroy();
}
