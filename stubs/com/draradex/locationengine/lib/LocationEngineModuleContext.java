package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.concurrent.ThreadPoolFactory;
import com.draradex.locationengine.lib.data.LocationDataService;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * what an engine module is given: its thread pools and the location fixes.
 */
public class LocationEngineModuleContext {
    private final ThreadPoolFactory threadPoolFactory;
    private final LocationDataService locationDataService;

    public LocationEngineModuleContext(ThreadPoolFactory threadPoolFactory, LocationDataService locationDataService) {
        this.threadPoolFactory = threadPoolFactory;
        this.locationDataService = locationDataService;
    }

    public ThreadPoolFactory getThreadPoolFactory() {
        return threadPoolFactory;
    }

    public LocationDataService getLocationDataService() {
        return locationDataService;
    }
}
