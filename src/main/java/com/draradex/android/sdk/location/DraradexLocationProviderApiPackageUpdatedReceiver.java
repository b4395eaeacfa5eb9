/*
 * Restarts the geofence API after a package broadcast that names this app, but only when the boot
 * receiver component has been explicitly enabled. The start uses the same reflective getInstance
 * call as the boot receiver.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class DraradexLocationProviderApiPackageUpdatedReceiver extends BroadcastReceiver
{
    static final String TAG = DraradexLocationProviderApiPackageUpdatedReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v(DraradexLocationProviderApiPackageUpdatedReceiver.class.getName(), "onReceive");

        String data =
            intent != null ?
                intent.getDataString() :
                null;

        String packageName =
            context != null ?
                context.getPackageName() :
                null;

        // The test is a substring search: a data string such as "package:com.example.app" passes
        // for the package "com.example.app".
        if (data != null &&
            data.indexOf(packageName) != -1)
        {
            ComponentName bootComponentName =
                new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class);

            PackageManager packageManager =
                context.getPackageManager();

            int bootComponentEnabledSetting =
                packageManager.getComponentEnabledSetting(bootComponentName);

            // A component left at its manifest default reports COMPONENT_ENABLED_STATE_DEFAULT,
            // not ENABLED, so this branch runs only after setComponentEnabledSetting has enabled
            // the boot receiver.
            if (bootComponentEnabledSetting ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
            {
                // start the API through reflection
                try
                {
                    Class clazz =
                        Class.forName("com.draradex.android.sdk.location.DraradexLocationProviderApi");

                    // getInstance creates a new instance only if none exists or the existing one
                    // is destroyed, so a running API is left as it is.
                    clazz.getDeclaredMethod("getInstance", Context.class).invoke(null, context);
                }
                catch (ClassNotFoundException ex)
                {
                    Log.e(TAG, "Initialization error: cannot find com.draradex.android.sdk.location.DraradexLocationProviderApi");
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Initialization error: cannot instantiate com.draradex.android.sdk.location.DraradexLocationProviderApi", ex);
                }
            }
        }
    }
}
