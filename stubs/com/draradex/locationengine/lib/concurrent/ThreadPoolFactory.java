package com.draradex.locationengine.lib.concurrent;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * makes the engine's named thread pools.
 */
public interface ThreadPoolFactory {
    ScheduledDurableThreadPool createScheduledDurableThreadPool(String name);
}
