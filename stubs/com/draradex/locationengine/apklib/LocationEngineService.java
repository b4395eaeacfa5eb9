package com.draradex.locationengine.apklib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.draradex.locationengine.apklib.concurrent.DefaultScheduledRunnerService;
import com.draradex.locationengine.apklib.geofence.LocationEngineGeofenceServiceController;
import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.model.ModelErrorData;
import com.draradex.locationengine.lib.model.ModelLocationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * the engine of one process: its contexts, wake locks and GPS fixes from the Android
 * LocationManager, and the geofence controller that the API calls.
 */
public class LocationEngineService
{
	static final String TAG = "LocationEngineService";
	static LocationEngineService sInstance;

	final LocationEngineGeofenceServiceController mGeofenceController;

	public static synchronized LocationEngineService getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new LocationEngineService(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}

		return sInstance;
	}

	LocationEngineService(final Context context)
	{
		final ErrorDataService errorDataService = new ErrorDataService();
		final LocationEngineContext engineContext = new LocationEngineContext(errorDataService, new AndroidWakeLockDataService(context));
		LocationEngineModuleContext moduleContext = new LocationEngineModuleContext(
			name -> new ScheduledDurableThreadPool(
				new DefaultScheduledRunnerService(engineContext, context, context.getPackageName() + ".draradex." + name)),
			new AndroidLocationDataService(context, errorDataService));

		mGeofenceController = new LocationEngineGeofenceServiceController(engineContext, moduleContext, context);
	}

	/**
	 * Returns the controller of that type, or null when the engine has none.
	 */
	public <T> T getLocationEngineServiceController(Class<T> type)
	{
		return type.isInstance(mGeofenceController) ? type.cast(mGeofenceController) : null;
	}

	/**
	 * Starts checking the geofences kept, if there are any.
	 */
	public void start()
	{
		mGeofenceController.start();
	}

	/**
	 * Stops checking; the geofences stay kept for the next start.
	 */
	public void destroy()
	{
		synchronized (LocationEngineService.class)
		{
			mGeofenceController.destroy();

			if (sInstance == this)
				sInstance = null;
		}
	}

	static class AndroidWakeLockDataService implements WakeLockDataService
	{
		final PowerManager mPowerManager;
		final Map<String, PowerManager.WakeLock> mWakeLocks = new HashMap<>();

		AndroidWakeLockDataService(Context context)
		{
			mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		}

		@Override
		public synchronized void requestWakeLock(String tag)
		{
			PowerManager.WakeLock wakeLock = mWakeLocks.get(tag);

			if (wakeLock == null)
			{
				wakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
				mWakeLocks.put(tag, wakeLock);
			}

			wakeLock.acquire(60000L);
		}

		@Override
		public synchronized void removeWakeLock(String tag)
		{
			PowerManager.WakeLock wakeLock = mWakeLocks.get(tag);

			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
	}

	/**
	 * GPS fixes from the LocationManager while any listener listens. The provider being turned
	 * off ends the wait at once.
	 */
	static class AndroidLocationDataService implements LocationDataService, LocationListener
	{
		final Context mContext;
		final ErrorDataService mErrorDataService;
		final LocationManager mLocationManager;
		final List<OnLocationDataListener> mListeners = new ArrayList<>();
		final List<OnLocationUpdateTimeoutListener> mTimeoutListeners = new ArrayList<>();

		AndroidLocationDataService(Context context, ErrorDataService errorDataService)
		{
			mContext = context;
			mErrorDataService = errorDataService;
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		@Override
		public synchronized void requestLocationDataUpdates(OnLocationDataListener listener)
		{
			if (mListeners.contains(listener))
				return;

			mListeners.add(listener);

			if (mListeners.size() == 1)
			{
				if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					mErrorDataService.broadcastErrorData(new ModelErrorData("Permission not granted: " + Manifest.permission.ACCESS_FINE_LOCATION));
					return;
				}

				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper());
			}
		}

		@Override
		public synchronized void removeLocationDataUpdates(OnLocationDataListener listener)
		{
			if (mListeners.remove(listener) && mListeners.isEmpty())
				mLocationManager.removeUpdates(this);
		}

		@Override
		public synchronized void addLocationUpdateTimeoutListener(OnLocationUpdateTimeoutListener listener)
		{
			if (!mTimeoutListeners.contains(listener))
				mTimeoutListeners.add(listener);
		}

		@Override
		public synchronized void removeLocationUpdateTimeoutListener(OnLocationUpdateTimeoutListener listener)
		{
			mTimeoutListeners.remove(listener);
		}

		@Override
		public void onLocationChanged(Location location)
		{
			ModelLocationData data = ServiceUtils.toNetworkLocationData(TAG, location);
			List<OnLocationDataListener> listeners;

			synchronized (this)
			{
				listeners = new ArrayList<>(mListeners);
			}

			for (OnLocationDataListener listener : listeners)
				listener.onLocationData(data);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			List<OnLocationUpdateTimeoutListener> listeners;

			synchronized (this)
			{
				listeners = new ArrayList<>(mTimeoutListeners);
			}

			for (OnLocationUpdateTimeoutListener listener : listeners)
				listener.onLocationUpdateTimeout();
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
}
