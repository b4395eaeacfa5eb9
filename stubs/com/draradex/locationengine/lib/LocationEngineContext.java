package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * the services the whole engine shares.
 */
public class LocationEngineContext {
    private final ErrorDataService errorDataService;
    private final WakeLockDataService wakeLockDataService;

    public LocationEngineContext(ErrorDataService errorDataService, WakeLockDataService wakeLockDataService) {
        this.errorDataService = errorDataService;
        this.wakeLockDataService = wakeLockDataService;
    }

    public ErrorDataService getErrorDataService() {
        return errorDataService;
    }

    public WakeLockDataService getWakeLockDataService() {
        return wakeLockDataService;
    }
}
