package com.draradex.locationengine.apklib.concurrent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.draradex.locationengine.apklib.util.ServiceUtils;
import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnable;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnerService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.model.ModelErrorData;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.util.LocationFilter;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs each NetworkLocationRunnable through one shared PendingIntent, which serves both as the
 * network location request and as an exact alarm. The receiver decides per holder whether enough
 * time has passed to run it, or else reschedules the same PendingIntent.
 */
public class DefaultNetworkLocationRunnerService extends NetworkLocationRunnerService
{
	static final String TAG = "DefaultNetworkLocationRunnerService";
	Context mContext;
	LocationManager mLocationManager;
	AlarmManager mAlarmManager;
	WakeLockDataService mWakeLockDataService;
	ErrorDataService mErrorDataService;
	InternalReceiver mReceiver;
	PendingIntent mPendingIntent;
	String mIntentAction;
	//could be null
	ModelLocationData mCurrentNetworkLocation;
	//thread-safe queue
	Queue<InternalHolder> mHolders = new ConcurrentLinkedQueue<>();
	
	public DefaultNetworkLocationRunnerService(LocationEngineContext context, Context androidContext, String intentAction)
	{
		mContext = androidContext;
		mIntentAction = intentAction;
		
		//setup receiver
		mReceiver = new InternalReceiver(this);
		if (Build.VERSION.SDK_INT >= 33)
			//only broadcasts sent through this app's own PendingIntent are delivered
			mContext.registerReceiver(mReceiver, new IntentFilter(intentAction), Context.RECEIVER_NOT_EXPORTED);
		else
			mContext.registerReceiver(mReceiver, new IntentFilter(intentAction));
		
		//setup pending intent
		//explicit, so that only this app receives the fixes
		Intent intent = new Intent(intentAction).setPackage(mContext.getPackageName());
		// Mutable so that LocationManager can add the KEY_LOCATION_CHANGED and
		// KEY_PROVIDER_ENABLED extras that the receiver reads.
		int flags = (Build.VERSION.SDK_INT >= 31) ?
				//API 31 and above requires FLAG_IMMUTABLE or FLAG_MUTABLE to be specified when creating a PendingIntent
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT;
		//request code derived from the intent action
		mPendingIntent = PendingIntent.getBroadcast(mContext, intentAction.hashCode(), intent, flags);

		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		
		//reference manager objects
		mErrorDataService = context.getErrorDataService();
		mWakeLockDataService = context.getWakeLockDataService();
	}
	
	/**
	 * Marks the holder that scheduleNetworkLocationRunnable returned; the receiver drops marked
	 * holders later. Updates and alarms stop only when no other holder waits.
	 */
	@Override
	public void cancel(Object handle)
	{
		//copy reference because it is nulled in destroy()
		Queue<InternalHolder> holders = mHolders;
		boolean waiting = false;
		
		if (holders != null)
		{
			// Locked on the same queue as the receiver, so marking never interleaves with a holder
			// being run or removed.
			synchronized (holders)
			{
				//mark the given holder as cancelled, removing already cancelled ones on the way
				for (Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext(); )
				{
					InternalHolder holder = iterator.next();
					
					if (holder == handle)
						holder.mCancelled = 1;
					else if (holder.mCancelled == 1)
						iterator.remove();
					else
						waiting = true;
				}
			}

			if (!waiting)
				removeUpdates(mPendingIntent);
		}
	}

	@Override
	public void destroy()
	{
		// Cleared first so a concurrent receiver call, which requires mIntentAction, stops early.
		mIntentAction = null;

		if (mReceiver != null)
		{
			if (mContext != null)
				mContext.unregisterReceiver(mReceiver);

			mReceiver.mRunnerService = null;
			mReceiver = null;
		}

		mCurrentNetworkLocation = null;

		if (mPendingIntent != null)
		{
			// Must run before mContext, mLocationManager, mErrorDataService and mAlarmManager are
			// nulled, because removeUpdates() does nothing unless all four are set.
			removeUpdates(mPendingIntent);
			mPendingIntent = null;
		}

		if (mHolders != null)
		{
			mHolders.clear();
			mHolders = null;
		}

		mWakeLockDataService = null;

		mContext = null;
		mAlarmManager = null;
		mErrorDataService = null;
		mLocationManager = null;
	}
	
	/**
	 * Stops the location request and the alarm that share this PendingIntent. The alarm is
	 * cancelled even when the permission is missing or the removal throws.
	 */
	void removeUpdates(PendingIntent pendingIntent)
	{
		//must copy references just in case someone calls destroy() and sets member references to null
		//while we're in this method
		Context context = mContext;
		LocationManager locationManager = mLocationManager;
		ErrorDataService errorDataService = mErrorDataService;
		AlarmManager alarmManager = mAlarmManager;
		
		if (context != null && locationManager != null && errorDataService != null && alarmManager != null)
		{
			if (context.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
			{
				try
				{
					locationManager.removeUpdates(pendingIntent);
				}
				catch (Exception e)
				{
					LogUtils.severe(TAG, e);

					//broadcast exception
					errorDataService.broadcastErrorData(new ModelErrorData(e));
				}
			}
			else
				errorDataService.broadcastErrorData(new ModelErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_COARSE_LOCATION));
			
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Returns true only when the permission is granted, the network provider is enabled and the
	 * request did not throw. On false the caller falls back to an alarm.
	 */
	boolean scheduleNetworkLocationUpdate(long delayTime)
	{
		LogUtils.log(TAG, ConfigurableLevel.FINE, "scheduleNetworkLocationUpdate:delayTime=" + delayTime);
		
		//must copy references just in case someone calls destroy() and sets member references to null
		//while we're in this method
		Context context = mContext;
		LocationManager locationManager = mLocationManager;
		PendingIntent pendingIntent = mPendingIntent;
		ErrorDataService errorDataService = mErrorDataService;
		boolean ret = false;
		
		if (context != null && locationManager != null && pendingIntent != null && errorDataService != null)
		{
			if (context.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED)
			{
				try
				{
					//check provider is enabled
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					{
						//request network location updates with delayTime as minimum interval and no minimum distance
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, delayTime, 0f, pendingIntent);

						//success
						ret = true;
					}
					else
					    LogUtils.log(TAG, ConfigurableLevel.FINE, "network provider disabled");
				}
				catch (Exception e)
				{
					LogUtils.severe(TAG, e);
					
					//broadcast exception
					errorDataService.broadcastErrorData(new ModelErrorData(e));
				}
			}
			else
				errorDataService.broadcastErrorData(new ModelErrorData("Permission not granted: " + android.Manifest.permission.ACCESS_COARSE_LOCATION));
		}
		
		return ret;
	}

	@Override
	public Object scheduleNetworkLocationRunnable(NetworkLocationRunnable networkLocationRunnable, long delayTime)
	{
		LogUtils.log(TAG, ConfigurableLevel.FINE, "scheduleNetworkLocationRunnable:delayTime=" + delayTime);
		
		//must copy references just in case someone calls destroy() and sets member references to null
		//while we're in this method
		Queue<InternalHolder> holders = mHolders;
		PendingIntent pendingIntent = mPendingIntent;
		Object ret = null;

		if (holders != null && pendingIntent != null)
		{
			//add to holders
			InternalHolder holder = new InternalHolder();
			// Start time on the elapsed-time clock, which the receiver measures elapsed time against.
			holder.mTimestamp = SystemClock.elapsedRealtime();
			holder.mNetworkLocationRunnable = networkLocationRunnable;
			holder.mDelayTime = delayTime;
			holders.add(holder);

			//the shared PendingIntent must come when the first waiting holder is due
			for (InternalHolder waiting : holders)
				if (waiting.mCancelled != 1)
					delayTime = Math.min(delayTime, waiting.mDelayTime - (holder.mTimestamp - waiting.mTimestamp));
			
			//ensure no AlarmManager or LocationManager is running
			removeUpdates(pendingIntent);
			
			boolean success = false;
			//use network location updates for delays over 60 seconds, otherwise fall back to an alarm
			if (delayTime > 60000L)
			{
				success = scheduleNetworkLocationUpdate(delayTime);
			}

			if (!success)
				setAlarm(delayTime);
			
			ret = holder;
		}
		
		return ret;
	}

	void setAlarm(long delayTime)
	{
		LogUtils.log(TAG, ConfigurableLevel.FINE, "setAlarm:delayTime=" + delayTime);
		
		//copy mAlarmManager and mPendingIntent in case someone calls destroy()
		//and sets mAlarmManager or mPendingIntent to null while we're in this method
		AlarmManager alarmManager = mAlarmManager;
		PendingIntent pendingIntent = mPendingIntent;
		
		if (alarmManager != null && pendingIntent != null)
		{
			//cap the alarm delay at 15 seconds; the receiver reschedules until the full delay has elapsed
			if (delayTime > 15000L)
				delayTime = 15000L;

			long alarmTime = SystemClock.elapsedRealtime() + delayTime;
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
		}
	}

	static class InternalReceiver extends BroadcastReceiver
	{
		DefaultNetworkLocationRunnerService mRunnerService;
		
		InternalReceiver(DefaultNetworkLocationRunnerService runnerService)
		{
			mRunnerService = runnerService;
		}
		

		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtils.log(TAG, ConfigurableLevel.FINE, "onReceive:" + intent.getAction());
			
			// Every field is read through the copy, because destroy() may null them while this is
			// running.
			DefaultNetworkLocationRunnerService runnerService = mRunnerService;
			WakeLockDataService wakeLockDataService = runnerService != null ? runnerService.mWakeLockDataService : null;
			String intentAction = runnerService != null ? runnerService.mIntentAction : null;
			Queue<InternalHolder> holders = runnerService != null ? runnerService.mHolders : null;
			PendingIntent pendingIntent = runnerService != null ? runnerService.mPendingIntent : null;
			
			//null after destroy()
			if (runnerService != null && wakeLockDataService != null && intentAction != null && holders != null && pendingIntent != null)
			{
			    //keep the device awake while processing
				wakeLockDataService.requestWakeLock(intentAction);
				
				try
				{
					synchronized(holders)
					{
						// Every live holder is checked against the same broadcast. The last
						// reschedule of the shared PendingIntent replaces the earlier ones.
						for (Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext(); )
						{
							InternalHolder holder = iterator.next();

							if (holder.mCancelled == 1)
							{
								iterator.remove();

	                            continue;
                            }
							
							//allow running up to 25% before the requested delay
							long timeFromExecute = SystemClock.elapsedRealtime() - holder.mTimestamp;
							// Seventy-five percent of the delay: 80000 ms gives 60000 ms, so the
							// holder runs once 60000 ms have passed.
							long minTimeFromExecute = (long)(holder.mDelayTime - holder.mDelayTime * 0.25);
							LogUtils.log(TAG, ConfigurableLevel.FINE, "elapsedTime=" + timeFromExecute + ",delayTime=" + holder.mDelayTime + ",minDelayTime=" + minTimeFromExecute);
							
							if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED))
							{
								//provider enabled/disabled notification
								boolean enabled = intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false);
								LogUtils.log(TAG, ConfigurableLevel.FINE, "network provider enabled:" + enabled);
								
								if (timeFromExecute >= minTimeFromExecute)
								{
								    //already waited long enough so run immediately
									iterator.remove();

									LogUtils.log(TAG, ConfigurableLevel.FINE, "[providerEnabled] delayTime exceeded; run() immediately");
									holder.mNetworkLocationRunnable.run();
								}
								else
								{
									// Enabled but too early: the holder stays and the active
									// location request keeps it waiting.
									if (!enabled)
									{
										//provider disabled: stop location updates and wait the rest of the interval with an alarm
										runnerService.removeUpdates(pendingIntent);
										runnerService.setAlarm(holder.mDelayTime - timeFromExecute);
                                  }
								}
							}
							else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED))
							{
								if (timeFromExecute >= minTimeFromExecute)
								{
									//already waited long enough so run immediately
									iterator.remove();
									Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
									ModelLocationData networkLocationData = ServiceUtils.toNetworkLocationData(TAG, location);

									if (networkLocationData != null)
									{
										//filter locations whose latitude and longitude did not change
										ModelLocationData currentNetworkLocation = runnerService.mCurrentNetworkLocation;

										// mCurrentNetworkLocation is shared by all holders. A fix
										// with unchanged latitude and longitude calls run()
										// instead of delivering data.
										if (currentNetworkLocation == null || LocationFilter.notEqualLatLng(networkLocationData, currentNetworkLocation))
										{
											runnerService.mCurrentNetworkLocation = networkLocationData;
											LogUtils.log(TAG, ConfigurableLevel.FINE, "[locationChanged] runOnNetworkLocationData() immediately");
											holder.mNetworkLocationRunnable.runOnNetworkLocationData(networkLocationData);
										}
										else
										{
											LogUtils.log(TAG, ConfigurableLevel.FINE, "[locationChanged] filtered network location; run() immediately");
											holder.mNetworkLocationRunnable.run();
										}
									}
									else
									{
										LogUtils.log(TAG, ConfigurableLevel.FINE, "[locationChanged] null network location; run() immediately");
										holder.mNetworkLocationRunnable.run();
									}
								}
								else
								{
									//received too soon, so schedule again for the remaining delay
									LogUtils.log(TAG, ConfigurableLevel.FINE, "[locationChanged] delayTime exceeds elapsedTime");
									long delayTime = holder.mDelayTime - timeFromExecute;
									
									//attempt to schedule update
									boolean success = false;
									// More than a minute remains, so the location request is
									// reissued with the remaining time as its minimum interval.
									if (delayTime > 60000L)
									{
										success = runnerService.scheduleNetworkLocationUpdate(delayTime);
									}
									
									//fall back to an alarm
									if (!success)
									{
										// Stops the location request that delivered this early fix
										// before falling back to the alarm.
										runnerService.removeUpdates(pendingIntent);
										runnerService.setAlarm(delayTime);
									}
								}
							}
							else
							{
								if (timeFromExecute >= minTimeFromExecute)
								{
									//already waited long enough so run immediately
									iterator.remove();

									LogUtils.log(TAG, ConfigurableLevel.FINE, "[alarm] run() immediately");
									holder.mNetworkLocationRunnable.run();
								}
								else
								{
									//wait the rest of the interval
									runnerService.setAlarm(holder.mDelayTime - timeFromExecute);
								}
							}
						}

						// Stopped only once no holder waits, so that a holder that runs never
						// cancels what a holder still waiting scheduled in this pass.
						if (holders.isEmpty())
							runnerService.removeUpdates(pendingIntent);
					}
				}
				finally
				{
					wakeLockDataService.removeWakeLock(intentAction);
				}
			}
		}
	}
	
	/**
	 * One pending runnable. The receiver removes it once it runs or is cancelled.
	 */
	static class InternalHolder
	{
		//timestamp of start of waiting in milliseconds
		long mTimestamp;
		//1 when cancelled
		int mCancelled;
		//runnable to invoke
		NetworkLocationRunnable mNetworkLocationRunnable;
		//The Runner delay in milliseconds.
		long mDelayTime;
	}
}
