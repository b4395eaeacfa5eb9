package com.draradex.locationengine.apklib.concurrent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.ScheduledRunnerService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs Runnables from an exact wakeup alarm on one shared PendingIntent. Each schedule() queues a
 * holder and resets the alarm; each delivery runs at most the oldest non-cancelled holder. Holders
 * left queued run only on a later delivery.
 */
public class DefaultScheduledRunnerService implements ScheduledRunnerService
{
	static final String TAG = "DefaultScheduledRunnerService";
	Context mContext;
	AlarmManager mAlarmManager;
	WakeLockDataService mWakeLockDataService;
	InternalReceiver mReceiver;
	PendingIntent mPendingIntent;
	String mIntentAction;
	//thread-safe queue
	Queue<InternalHolder> mHolders = new ConcurrentLinkedQueue<>();
	
	public DefaultScheduledRunnerService(LocationEngineContext context, Context androidContext, String intentAction)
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
		//explicit, so that only this app receives the alarms
		Intent intent = new Intent(intentAction).setPackage(mContext.getPackageName());
		//request code derived from the intent action
		int flags = (Build.VERSION.SDK_INT >= 31) ?
				//API 31 and above requires FLAG_IMMUTABLE or FLAG_MUTABLE to be specified when creating a PendingIntent
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
				PendingIntent.FLAG_UPDATE_CURRENT;
		mPendingIntent = PendingIntent.getBroadcast(mContext, intentAction.hashCode(), intent, flags);
		
		mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		
		//reference managers
		mWakeLockDataService = context.getWakeLockDataService();
	}
	
	/**
	 * Marks the oldest non-cancelled holder whatever the argument is, then cancels the shared
	 * alarm even if other holders are still queued.
	 */
	@Override
	public void cancel(Object pendingIntent)
	{
		//copy references because they are nulled in destroy()
		Queue<InternalHolder> holders = mHolders;
		AlarmManager alarmManager = mAlarmManager;

		if (holders != null && alarmManager != null)
		{
			synchronized (holders)
			{
				//mark the first non-cancelled holder as cancelled, removing already cancelled ones on the way
				for (Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext();)
				{
					InternalHolder holder = iterator.next();

					if (holder.mCancelled != 1)
					{
						holder.mCancelled = 1;
						break;
					}
					else
						iterator.remove();
				}
			}

			alarmManager.cancel((PendingIntent)pendingIntent);
		}
	}

	@Override
	public void destroy()
	{
		mIntentAction = null;

		if (mReceiver != null)
		{
			if (mContext != null)
				mContext.unregisterReceiver(mReceiver);

			mReceiver.mRunnerService = null;
			mReceiver = null;
		}

		if (mPendingIntent != null)
		{
			// Cancelled before mAlarmManager is nulled further down.
			if (mAlarmManager != null)
				mAlarmManager.cancel(mPendingIntent);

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
	}

	@Override
	public Object schedule(Runnable runnable, long delayTime)
	{
		//must copy references just in case someone calls destroy() and sets member references to null
		//while we're in this method
		Queue<InternalHolder> holders = mHolders;
		AlarmManager alarmManager = mAlarmManager;
		PendingIntent pendingIntent = mPendingIntent;
		Object ret = null;
		
		if (holders != null && alarmManager != null && pendingIntent != null)
		{
			//add to holders
			InternalHolder holder = new InternalHolder();
			holder.mRunnable = runnable;
			holders.add(holder);
			
			//Cancel prior PendingIntent
			alarmManager.cancel(pendingIntent);
			//Schedule PendingIntent
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTime, pendingIntent);
			ret = pendingIntent;
		}
		
		return ret;
	}

	@Override
	public Object submit(Runnable runnable)
	{
		// A delay of 0 makes the alarm due immediately.
		return schedule(runnable, 0);
	}
	
	static class InternalReceiver extends BroadcastReceiver
	{
		DefaultScheduledRunnerService mRunnerService;

		InternalReceiver(DefaultScheduledRunnerService runnerService)
		{
			mRunnerService = runnerService;
		}
		
		//broadcast Intent alarm callback
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtils.log(TAG, ConfigurableLevel.FINE, "onReceive:" + intent.getAction());
			
			DefaultScheduledRunnerService runnerService = mRunnerService;
			WakeLockDataService wakeLockDataService = runnerService != null ? runnerService.mWakeLockDataService : null;
			String intentAction = runnerService != null ? runnerService.mIntentAction : null;
			Queue<InternalHolder> holders = runnerService != null ? runnerService.mHolders : null;
			
			//null after destroy()
			if (runnerService != null && wakeLockDataService != null && intentAction != null && holders != null)
			{
				//keep the device awake while processing
				wakeLockDataService.requestWakeLock(intentAction);
				
				try
				{
					// Locked on the same queue as cancel(), so marking and removal never
					// interleave.
					synchronized(holders)
					{
						//run the first non-cancelled holder
						for (Iterator<InternalHolder> iterator = holders.iterator(); iterator.hasNext(); )
						{
							InternalHolder holder = iterator.next();
							
							//remove every pass through
							iterator.remove();

							if (holder.mCancelled == 1)
	                            continue;

							holder.mRunnable.run();

                            break;
						}
					}
				}
				finally
				{
					wakeLockDataService.removeWakeLock(intentAction);
				}
			}
		}
	}
	
	static class InternalHolder
	{
		//1 when cancelled
		int mCancelled;
		//runnable to invoke
		Runnable mRunnable;
	}
}
