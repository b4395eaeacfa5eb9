package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.model.ModelErrorData;
import com.draradex.logging.LogUtils;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * reports the engine's errors to the log.
 */
public class ErrorDataService {
    static final String TAG = "ErrorDataService";

    public void broadcastErrorData(ModelErrorData errorData) {
        if (errorData.getException() != null) {
            LogUtils.severe(TAG, errorData.getException());
        } else {
            LogUtils.severe(TAG, new IllegalStateException(errorData.getMessage()));
        }
    }
}
