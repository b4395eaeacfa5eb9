package com.draradex.android.sdk.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.draradex.locationengine.apklib.LocationEngineService;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.apklib.model.Status;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * starts the location engine with the geofences it keeps and enables its boot receiver, so that a
 * boot or a package update starts it again, runs each submitted request against it, and on the
 * destroy request stops the engine and marks the API destroyed.
 */
public abstract class DraradexLocationProviderApiSupport
{
    static final int API_TYPE_DESTROY = 2147483646;

    protected Context mContext;

    final AtomicInteger mDestroyed = new AtomicInteger();

    DraradexLocationProviderApiSupport(Context context)
    {
        mContext =
            context.getApplicationContext() != null ?
                context.getApplicationContext() :
                context;

        LocationEngineService.getInstance(mContext).start();

        mContext.getPackageManager().setComponentEnabledSetting(
            new ComponentName(mContext, DraradexLocationProviderApiBootCompletedReceiver.class),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
    }

    void submit(int apiType, boolean startEngine)
    {
        submit(null, apiType, startEngine);
    }

    /**
     * Requests after destroy are dropped. With startEngine the engine checks its geofences.
     */
    synchronized void submit(Client client, int apiType, boolean startEngine)
    {
        if (mDestroyed.get() == 1)
        {
            return;
        }

        LocationEngineService locationEngineService =
            LocationEngineService.getInstance(mContext);

        if (apiType == API_TYPE_DESTROY)
        {
            mDestroyed.set(1);
            onDestroy();
            locationEngineService.destroy();
            return;
        }

        invoke(locationEngineService, client, apiType);

        if (startEngine)
        {
            locationEngineService.start();
        }
    }

    abstract Status invoke(LocationEngineService locationEngineService, Client client, int apiType);

    protected abstract void onDestroy();
}
