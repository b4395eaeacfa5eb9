package com.draradex.locationengine.apklib.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.draradex.locationengine.apklib.concurrent.DefaultNetworkLocationRunnerService;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.Status;
import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnable;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnerService;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;
import com.draradex.locationengine.lib.statemachine.feature.LocationDetection;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * keeps the added geofences in private storage, checks them while any exist: after each interval
 * (or a new network fix) LocationDetection takes a GPS fix, and a fix that is inside a circle after
 * one outside (or the reverse) is broadcast to the geofence's receiver class as an ingress (or
 * egress) event in the form DraradexGeofenceEvent reads.
 */
public class LocationEngineGeofenceServiceController extends StateMachineActor<LocationEngineModuleContext>
	implements NetworkLocationRunnable
{
	static final String TAG = "LocationEngineGeofenceServiceController";
	static final String PREFERENCES_NAME = "draradex_geofences";
	static final long CHECK_INTERVAL = 120000L;
	static final int STATE_UNKNOWN = -1;
	static final int STATE_OUTSIDE = 0;
	static final int STATE_INSIDE = 1;

	final Context mContext;
	final SharedPreferences mGeofences;
	final LocationEngineContext mEngineContext;
	NetworkLocationRunnerService mRunnerService;
	LocationDetection mLocationDetection;
	Object mScheduled;

	public LocationEngineGeofenceServiceController(LocationEngineContext engineContext, LocationEngineModuleContext moduleContext, Context context)
	{
		super(moduleContext);
		mEngineContext = engineContext;
		mContext = context;
		mGeofences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public synchronized Status addGeofence(Client client)
	{
		JSONObject geofence = new JSONObject();

		try
		{
			geofence.put("latitude", Double.parseDouble(client.getTag("geofenceLatitude")));
			geofence.put("longitude", Double.parseDouble(client.getTag("geofenceLongitude")));
			geofence.put("radius", Integer.parseInt(client.getTag("geofenceRadius")));
			geofence.put("packageName", client.getPackageName());
			geofence.put("receiverClass", client.getReceiverClass());
			geofence.put("state", STATE_UNKNOWN);
		}
		catch (JSONException e)
		{
			return new Status(500, e.getMessage());
		}

		mGeofences.edit().putString(client.getTag("geofenceId"), geofence.toString()).commit();
		return new Status(200, null);
	}

	public synchronized Status removeGeofence(Client client)
	{
		mGeofences.edit().remove(client.getTag("geofenceId")).commit();
		return new Status(200, null);
	}

	public synchronized Status removeGeofences(Client client)
	{
		SharedPreferences.Editor editor = mGeofences.edit();

		for (Map.Entry<String, ?> entry : mGeofences.getAll().entrySet())
		{
			if (client.getPackageName().equals(read(entry.getValue()).optString("packageName")))
				editor.remove(entry.getKey());
		}

		editor.commit();
		return new Status(200, null);
	}

	public synchronized Status monitoringGeofence(Client client)
	{
		return new Status(200, mGeofences.contains(client.getTag("geofenceId")));
	}

	/**
	 * Schedules the first check at once, unless one is pending or no geofence is kept.
	 */
	public synchronized void start()
	{
		if (mScheduled == null && !mGeofences.getAll().isEmpty())
			schedule(0L);
	}

	synchronized void schedule(long delayTime)
	{
		if (mRunnerService == null)
		{
			mRunnerService = new DefaultNetworkLocationRunnerService(mEngineContext, mContext,
				mContext.getPackageName() + ".draradex.GEOFENCE_CHECK");
			mLocationDetection = new LocationDetection(mModuleContext);
		}

		mScheduled = mRunnerService.scheduleNetworkLocationRunnable(this, delayTime);
	}

	@Override
	public void run()
	{
		runOnNetworkLocationData(null);
	}

	@Override
	public void runOnNetworkLocationData(ModelLocationData networkLocationData)
	{
		LocationDetection locationDetection;

		synchronized (this)
		{
			mScheduled = null;
			locationDetection = mLocationDetection;

			if (locationDetection == null || mGeofences.getAll().isEmpty())
				return;
		}

		locationDetection.sendMessage(this, LocationDetection.MESSAGES_LOCATION_DETECTION, networkLocationData);
	}

	@Override
	protected void onReplyToMessage(StateMachineActor aReplyToSender, StateMachineActor aSender, String aAction, Object aContext)
	{
		if (aContext != null)
			checkGeofences((ModelLocationData) aContext);

		synchronized (this)
		{
			if (mRunnerService != null && mScheduled == null && !mGeofences.getAll().isEmpty())
				schedule(CHECK_INTERVAL);
		}
	}

	synchronized void checkGeofences(ModelLocationData fix)
	{
		for (Map.Entry<String, ?> entry : mGeofences.getAll().entrySet())
		{
			JSONObject geofence = read(entry.getValue());
			float[] distance = new float[1];
			Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
				geofence.optDouble("latitude"), geofence.optDouble("longitude"), distance);

			int state = distance[0] <= geofence.optInt("radius") ? STATE_INSIDE : STATE_OUTSIDE;
			int previous = geofence.optInt("state", STATE_UNKNOWN);

			if (state == previous)
				continue;

			LogUtils.log(TAG, ConfigurableLevel.FINE, "geofence " + entry.getKey() + " state " + previous + " -> " + state);

			if (previous != STATE_UNKNOWN)
				broadcast(entry.getKey(), geofence, fix, state == STATE_INSIDE ? "ingress" : "egress");

			try
			{
				geofence.put("state", state);
			}
			catch (JSONException e)
			{
				LogUtils.severe(TAG, e);
			}

			mGeofences.edit().putString(entry.getKey(), geofence.toString()).commit();
		}
	}

	void broadcast(String id, JSONObject geofence, ModelLocationData fix, String event)
	{
		Location location = new Location(fix.getProviderString());
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		location.setAccuracy((float) fix.getAccuracy());
		location.setTime(fix.getTimestamp());

		Bundle extras = new Bundle();
		extras.putString("context", event);
		extras.putString("numGeofences", "1");
		extras.putString("g_0", "[\"" + id + "\"|\"" + geofence.optDouble("latitude") + "\"|\""
			+ geofence.optDouble("longitude") + "\"|\"" + geofence.optInt("radius") + "\"]");
		location.setExtras(extras);

		Intent intent = new Intent()
			.setClassName(geofence.optString("packageName"), geofence.optString("receiverClass"))
			.putExtra("location", location);
		mContext.sendBroadcast(intent);
	}

	static JSONObject read(Object json)
	{
		try
		{
			return new JSONObject((String) json);
		}
		catch (JSONException e)
		{
			return new JSONObject();
		}
	}

	/**
	 * Stops checking; the geofences stay kept.
	 */
	@Override
	protected synchronized void onDestroy()
	{
		if (mLocationDetection != null)
		{
			mLocationDetection.destroy();
			mLocationDetection = null;
		}

		if (mRunnerService != null)
		{
			mRunnerService.destroy();
			mRunnerService = null;
		}

		mScheduled = null;
	}

	@Override
	protected void onMessage(StateMachineActor aSender, String aAction, Object aContext)
	{
	}
}
