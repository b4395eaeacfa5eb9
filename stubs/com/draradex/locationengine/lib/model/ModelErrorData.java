package com.draradex.locationengine.lib.model;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * an error the engine reports, from a message or an exception.
 */
public class ModelErrorData {
    private final String message;
    private final Exception exception;

    public ModelErrorData(String message) {
        this.message = message;
        this.exception = null;
    }

    public ModelErrorData(Exception exception) {
        this.message = exception.getMessage();
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }
}
