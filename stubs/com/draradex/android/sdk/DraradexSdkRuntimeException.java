package com.draradex.android.sdk;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * the error an SDK call throws for a bad parameter.
 */
public class DraradexSdkRuntimeException extends RuntimeException
{
    public DraradexSdkRuntimeException(int code, String message)
    {
        super(message);
    }
}
