/*
 * Starts the geofence API when this broadcast arrives, by looking up DraradexLocationProviderApi
 * by name and calling its static getInstance(Context) through reflection.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver
{
    static final String TAG = DraradexLocationProviderApiBootCompletedReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v(DraradexLocationProviderApiBootCompletedReceiver.class.getName(), "onReceive");

        // start the API through reflection
        try
        {
            Class clazz =
                Class.forName("com.draradex.android.sdk.location.DraradexLocationProviderApi");

            // The receiver argument is null because getInstance is static; failures inside it
            // arrive wrapped and are logged by the second catch.
            clazz.getDeclaredMethod("getInstance", Context.class).invoke(null, context);
        }
        catch (ClassNotFoundException ex)
        {
            // A missing class is logged without a stack trace; every other failure is logged with
            // its exception.
            Log.e(TAG, "Initialization error: cannot find com.draradex.android.sdk.location.DraradexLocationProviderApi");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Initialization error: cannot instantiate com.draradex.android.sdk.location.DraradexLocationProviderApi", ex);
        }
    }
}
