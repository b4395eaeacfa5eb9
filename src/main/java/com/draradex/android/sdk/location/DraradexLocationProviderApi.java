/*
 * Singleton front end for geofence requests. The public methods validate arguments, pack them as
 * tags on a Client and submit them with an API type; invoke maps each type to a call on the
 * LocationEngineGeofenceServiceController. A monitoring request keeps a per-id callback in
 * mCallbacks: monitoringGeofence stores it before submitting, and invoke removes it and, on a 200
 * status, calls it with the Boolean result. onDestroy empties and drops the map, after which
 * monitoring calls and invoke do nothing. getInstance builds a new instance whenever none exists
 * or the current one reports itself destroyed.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.geofence.LocationEngineGeofenceServiceController;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.Status;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DraradexLocationProviderApi extends DraradexLocationProviderApiSupport
{
    static final String TAG = DraradexLocationProviderApi.class.getName();

    /**
     * These codes select the branch in invoke; API_TYPE_DESTROY, used by destroy, is inherited.
     */
    static final int API_TYPE_ADD_GEOFENCE = 0;

    static final int API_TYPE_REMOVE_GEOFENCE = 1;

    static final int API_TYPE_REMOVE_GEOFENCES = 2;

    static final int API_TYPE_MONITORING_GEOFENCE = 3;

    static DraradexLocationProviderApi sInstance;

    /**
     * Synchronized so two callers cannot both see a stopped state and create separate instances; a
     * destroyed instance is replaced, not revived.
     */
    public static synchronized DraradexLocationProviderApi getInstance(Context context)
    {
        if (isStopped())
        {
            sInstance = new DraradexLocationProviderApi(context);
        }

        return sInstance;
    }

    public static boolean isStopped()
    {
        // Reads the static field once so the null check and the destroyed check apply to the same
        // instance.
        DraradexLocationProviderApi instance = sInstance;

        return
            instance == null ||
                instance.mDestroyed.get() == 1;
    }

    /**
     * Pending monitoring callbacks keyed by geofence id; onDestroy sets this to null, and the
     * other methods check for that.
     */
    Map<String, DraradexMonitoringGeofenceCallback> mCallbacks;

    private DraradexLocationProviderApi(Context context)
    {
        super(context);

        mCallbacks =
            new ConcurrentHashMap<>();
    }

    /**
     * Add a geofence.
     *
     * @param id
     * @param latitude
     * @param longitude
     * @param radius
     * @param receiverClass
     */
    public void addGeofence(String id, double latitude, double longitude, int radius, Class<? extends BroadcastReceiver> receiverClass)
    {
        // Without a context the call does nothing and throws nothing, even for invalid arguments.
        if (super.mContext != null)
        {
            if (id == null || id.trim().length() == 0)
            {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
            }

            // Bounds are inclusive: latitude 90 and longitude -180 pass, while 90.0001 and -180.5
            // throw.
            if (latitude < -90 || latitude > 90)
            {
                throw new DraradexSdkRuntimeException(500, "Invalid parameter: latitude");
            }

            if (longitude < -180 || longitude > 180)
            {
                throw new DraradexSdkRuntimeException(500, "Invalid parameter: longitude");
            }

            // The minimum is 50 metres: 49 throws, 50 is accepted.
            if (radius < 50)
            {
                throw new DraradexSdkRuntimeException(500, "radius cannot be less than 50m");
            }

            if (receiverClass == null)
            {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
            }

            // The generic bound is not enforced at runtime for raw or unchecked calls, so the
            // class is checked again here.
            if (!(BroadcastReceiver.class.isAssignableFrom(receiverClass)))
            {
                throw new DraradexSdkRuntimeException(500, "receiverClass must be a broadcast receiver");
            }

            Client client = new Client();
            client.setPackageName(super.mContext.getPackageName());
            client.setReceiverClass(receiverClass.getName());
            // All geofence values travel as string tags on the Client, so latitude 45.5 is stored
            // as "45.5".
            client.putTag("geofenceId", id);
            client.putTag("geofenceLatitude", String.valueOf(latitude));
            client.putTag("geofenceLongitude", String.valueOf(longitude));
            client.putTag("geofenceRadius", String.valueOf(radius));

            // Only this request passes true as the last argument to submit; the other requests
            // pass false.
            super.submit(client, API_TYPE_ADD_GEOFENCE, true);
        }
    }

    /**
     * Cleans up the client.
     *
     */
    public void destroy()
    {
        super.submit(API_TYPE_DESTROY, false);
    }

    @Override
    Status invoke(LocationEngineService locationEngineService, Client client, int apiType)
    {
        // Stays null when the controller is unavailable, the callbacks map has been dropped, or
        // apiType matches none of the four codes.
        Status result = null;

        LocationEngineGeofenceServiceController locationEngineGeofenceServiceController =
            locationEngineService.getLocationEngineServiceController(LocationEngineGeofenceServiceController.class);

        Map<String, DraradexMonitoringGeofenceCallback> callbacks =
            mCallbacks;

        if (locationEngineGeofenceServiceController != null &&
            callbacks != null)
        {
            if (apiType == API_TYPE_ADD_GEOFENCE)
            {
                result =
                    locationEngineGeofenceServiceController.addGeofence(client);
            }
            else if (apiType == API_TYPE_REMOVE_GEOFENCE)
            {
                result =
                    locationEngineGeofenceServiceController.removeGeofence(client);
            }
            else if (apiType == API_TYPE_REMOVE_GEOFENCES)
            {
                result =
                    locationEngineGeofenceServiceController.removeGeofences(client);
            }
            else if (apiType == API_TYPE_MONITORING_GEOFENCE)
            {
                DraradexMonitoringGeofenceCallback callback = null;

                String geofenceId =
                    client.getTag("geofenceId");

                Set<String> callbackIds =
                    callbacks.keySet();

                // Locks on the same map object as onDestroy, so this scan and removal cannot
                // interleave with onDestroy's clearing.
                synchronized (callbacks)
                {
                    for (Iterator<String> callbackIdsIterator = callbackIds.iterator();
                         callbackIdsIterator.hasNext();)
                    {
                        String callbackId = callbackIdsIterator.next();

                        if (geofenceId.equals(callbackId))
                        {
                            callback = callbacks.get(callbackId);

                            // Removing the entry means each registered callback is consumed by at
                            // most one monitoring request.
                            callbackIdsIterator.remove();
                        }
                    }
                }

                // A request whose id has no pending callback is not sent to the controller and
                // returns null.
                if (callback != null)
                {
                    result =
                        locationEngineGeofenceServiceController.monitoringGeofence(client);

                    int statusCode = result != null ? result.getCode() : 0;

                    // For any other status, or a null result (code taken as 0), the callback has
                    // already been removed and is not called. With 200, the result object is cast
                    // to Boolean.
                    if (statusCode == 200)
                    {
                        callback.onMonitoringGeofenceCallback(
                            geofenceId,
                            (Boolean) result.getResult());
                    }
                }
            }
        }

        return result;
    }

    /**
     *
     * @param id
     */
    public void monitoringGeofence(String id, DraradexMonitoringGeofenceCallback callback)
    {
        Context context =
            mContext;

        Map<String, DraradexMonitoringGeofenceCallback> callbacks =
            mCallbacks;

        if (context != null &&
            callbacks != null)
        {
            if (id == null || id.trim().length() == 0)
            {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
            }

            if (callback == null)
            {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: callback");
            }

            // Registering before submit lets invoke find the callback; a second call with the same
            // id replaces the earlier callback.
            callbacks.put(id, callback);

            Client client = new Client();
            client.setPackageName(context.getPackageName());
            client.putTag("geofenceId", id);

            super.submit(client, API_TYPE_MONITORING_GEOFENCE, false);
        }
    }

    @Override
    protected void onDestroy()
    {
        Map<String, DraradexMonitoringGeofenceCallback> callbacks =
            mCallbacks;

        if (callbacks != null)
        {
            Collection<DraradexMonitoringGeofenceCallback> callbackValues =
                callbacks.values();

            synchronized (callbacks)
            {
                // Removing through the values view clears the map's entries while holding the lock
                // also taken in invoke.
                for (Iterator iterator = callbackValues.iterator();
                     iterator.hasNext();)
                {
                    iterator.remove();
                }
            }

            // Once null, invoke returns null and monitoringGeofence skips its work for this
            // instance.
            mCallbacks = null;
        }
    }

    /**
     * Remove a geofence.
     *
     * @param id
     */
    public void removeGeofence(String id)
    {
        Context context =
            mContext;

        if (context != null)
        {
            if (id == null || id.trim().length() == 0)
            {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
            }

            Client client = new Client();
            client.setPackageName(context.getPackageName());
            client.putTag("geofenceId", id);

            // Unlike addGeofence, no receiver class or coordinates are set.
            super.submit(client, API_TYPE_REMOVE_GEOFENCE, false);
        }
    }

    /**
     * Remove all geofences.
     *
     */
    public void removeGeofences()
    {
        Context context =
            mContext;

        if (context != null)
        {
            // Only the package name is set, with no geofence id tag.
            Client client = new Client();
            client.setPackageName(context.getPackageName());

            super.submit(client, API_TYPE_REMOVE_GEOFENCES, false);
        }
    }
}
