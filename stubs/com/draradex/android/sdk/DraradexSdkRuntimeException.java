package com.draradex.android.sdk;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * the error an SDK call throws for a bad parameter, with its status code.
 */
public class DraradexSdkRuntimeException extends RuntimeException
{
    private final int code;

    public DraradexSdkRuntimeException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
