/*
 * Turns a broadcast that carries a Location extra into a list of geofence events and hands the
 * list to a subclass. onReceive is final, so subclasses supply only onGeofenceEvents. The
 * location's extras give a count, and each index from 0 up to that count is parsed by
 * DraradexGeofenceEvent.fromLocation. Any exception along the way is logged and swallowed, and in
 * that case onGeofenceEvents is not called.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to receive geofence events.
 *
 */
public abstract class DraradexGeofenceEventsReceiver extends BroadcastReceiver
{
	static final String TAG = DraradexGeofenceEventsReceiver.class.getSimpleName();

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		try
		{
		    Location location =
		        intent != null ?
		            intent.getParcelableExtra("location") :
		            null;

	        if (location != null)
            {
                Bundle extras = location.getExtras();

                if (extras != null)
                {
                    String numGeofences =
                        extras.getString("numGeofences");

                    if (numGeofences != null && numGeofences.trim().length() > 0)
                    {
                        // A non-numeric count such as "two" throws NumberFormatException here; the
                        // outer catch logs it, so no events are delivered.
                        int numGeofencesValue =
                            Integer.valueOf(numGeofences);

                        if (numGeofencesValue > 0)
                        {
                            List<DraradexGeofenceEvent> events =
                                new ArrayList<>(numGeofencesValue);

                            for (int i = 0; i < numGeofencesValue; i ++)
                            {
                                // fromLocation returns null for an entry it cannot parse, and that
                                // null is still added, so the list size equals the count.
                                DraradexGeofenceEvent event =
                                    DraradexGeofenceEvent.fromLocation(location, i);

                                events.add(event);
                            }

                            onGeofenceEvents(context, events);
                        }
                    }
                }
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();

			Log.e(TAG, null, e);
		}
	}

	/**
	 * onGeofenceEvents.
	 *
	 * This method is called when geofence events are fired.
	 *
	 * @param context
	 * @param events
	 */
	protected abstract void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> events);

}
