package com.draradex.locationengine.apklib.util;

import android.location.Location;

import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * turns Android locations into the engine's fixes.
 */
public class ServiceUtils
{
	/**
	 * Returns null for a null location.
	 */
	public static ModelLocationData toNetworkLocationData(String tag, Location location)
	{
		if (location == null)
		{
			LogUtils.log(tag, ConfigurableLevel.FINE, "no location");
			return null;
		}

		ModelLocationData data = new ModelLocationData();
		data.setTimestamp(location.getTime());
		data.setProviderString(location.getProvider());
		data.setLatitude(location.getLatitude());
		data.setLongitude(location.getLongitude());
		data.setAltitude(location.getAltitude());
		data.setSpeed(location.getSpeed());
		data.setBearing(location.getBearing());
		data.setAccuracy(location.getAccuracy());
		data.setAge(Math.max(0L, System.currentTimeMillis() - location.getTime()));
		return data;
	}
}
