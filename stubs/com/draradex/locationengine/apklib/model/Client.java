package com.draradex.locationengine.apklib.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * the app that calls the engine, its receiver class and the request's tags.
 */
public class Client
{
	String mPackageName;
	String mReceiverClass;
	Map<String, String> mTags = new HashMap<>();

	public String getPackageName()
	{
		return mPackageName;
	}

	public void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}

	public String getReceiverClass()
	{
		return mReceiverClass;
	}

	public void setReceiverClass(String receiverClass)
	{
		mReceiverClass = receiverClass;
	}

	public void putTag(String key, String value)
	{
		mTags.put(key, value);
	}

	public String getTag(String key)
	{
		return mTags.get(key);
	}
}
