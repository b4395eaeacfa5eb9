package com.draradex.locationengine.apklib.model;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * an engine call's status code (200 on success) and its result.
 */
public class Status
{
	final int mCode;
	final Object mResult;

	public Status(int code, Object result)
	{
		mCode = code;
		mResult = result;
	}

	public int getCode()
	{
		return mCode;
	}

	public Object getResult()
	{
		return mResult;
	}
}
