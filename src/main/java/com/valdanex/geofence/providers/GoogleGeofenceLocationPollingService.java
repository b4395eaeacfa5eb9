/*
 * Foreground service that keeps high-accuracy location updates coming about once a minute while
 * Google geofencing is in use. GoogleNativeProvider starts and stops it through the static
 * helpers. onStartCommand checks the fine location permission and goes foreground with a
 * notification whose texts come from an asset. It then checks the location settings before
 * requesting updates, which reach GoogleGeofenceEventReceiver as "poll" broadcasts. onDestroy
 * removes the request using a PendingIntent built the same way, so the removal matches the earlier
 * registration.
 */
package com.valdanex.geofence.providers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GoogleGeofenceLocationPollingService extends Service {
    /**
     * The channel is created only if it does not already exist, so the name and description it
     * first received stay in place afterwards.
     */
    private static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "draradex-notification-channel";
    /**
     * A fixed ID means a repeated startForeground call replaces the same notification instead of
     * adding a new one.
     */
    private static final int NOTIFICATION_ID = 1934339;
    private FusedLocationProviderClient mClient;
    private LocationRequest mRequest;

    static void start(Context context) {
        // Android requires a service started this way to call startForeground soon after it
        // starts. onStartCommand does this unless the permission check stops the service first.
        context.startForegroundService(pollingServiceIntent(context));
    }

    static void stop(Context context) {
        context.stopService(pollingServiceIntent(context));
    }

    static Intent pollingServiceIntent(Context context) {
        return new Intent(context, GoogleGeofenceLocationPollingService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without fine location permission the service neither goes to the foreground nor requests
        // updates: it stops.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // From API 34 the location foreground service type is passed explicitly. Older versions
        // use the two-argument overload.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, getForegroundNotification());
        } else {
            startForeground(NOTIFICATION_ID, getForegroundNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }

        requestUpdatesIfPossible();
        // START_STICKY lets the system recreate the service after it is killed. onStartCommand
        // ignores its intent, so a null intent on restart is harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this removal, updates would keep arriving at the receiver after the service
        // stops.
        removeUpdateRequest();
    }

    private void requestUpdatesIfPossible() {
        // The same cached request is used for the settings check and for the actual subscription.
        LocationSettingsRequest settings = new LocationSettingsRequest.Builder()
                .addLocationRequest(getLocationRequest())
                .build();

        LocationServices
                .getSettingsClient(getApplicationContext())
                .checkLocationSettings(settings)
                .addOnSuccessListener(response -> {
                    Log.d("myValdanexMobile", "requestUpdatesIfPossible: possible");
                    // Updates go to a broadcast PendingIntent rather than a callback, so they
                    // arrive at GoogleGeofenceEventReceiver and not at this service.
                    client().requestLocationUpdates(getLocationRequest(), getPendingIntent());
                })
                .addOnFailureListener(e -> Log.e("myValdanexMobile", "requestUpdatesIfPossible: impossible", e));
    }

    private void removeUpdateRequest() {
        client().removeLocationUpdates(getPendingIntent());
    }

    private LocationRequest getLocationRequest() {
        if (mRequest != null) {
            return mRequest;
        }

        // 1000 * 60 is 60000 ms, a one-minute update interval.
        return mRequest = LocationRequest.create()
                // accept location updates every minute
                .setInterval(1000 * 60)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    private PendingIntent getPendingIntent() {
        // The receiver uses the "poll" action to drop these broadcasts. Together with request code
        // 14332, the action also keeps this PendingIntent separate from the one for geofence
        // events.
        Intent intent = new Intent(getApplicationContext(), GoogleGeofenceEventReceiver.class)
                .setAction("poll");

        // This is not cached, but rebuilding it with the same code, target and action gives an
        // equal PendingIntent. That is why removeLocationUpdates matches the registration.
        return PendingIntent.getBroadcast(
                getApplicationContext(),
                14332,
                intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    private FusedLocationProviderClient client() {
        if (mClient != null) {
            return mClient;
        }

        return mClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
    }

    /**
     * Texts come from the draradex.properties asset, with built-in fallbacks for missing keys. If
     * the asset cannot be read, a toast is shown and the fallbacks are used.
     */
    private Notification getForegroundNotification() {
        // If the asset fails to load, p stays empty and every getProperty call below falls back to
        // its default.
        Properties p = new Properties();
        try (InputStream properties = getApplicationContext().getAssets().open("draradex.properties")) {
            p.load(properties);
        } catch (IOException ioException) {
            Toast.makeText(getApplicationContext(), "Unable to monitor geofences", Toast.LENGTH_SHORT).show();
        }
        // On API 26 and later, a notification must name an existing channel, so the channel is
        // created before the notification is built.
        checkOrCreateNotificationChannel(p);

        return new NotificationCompat.Builder(getApplicationContext(), FOREGROUND_NOTIFICATION_CHANNEL_ID)
                .setTicker(p.getProperty("ticker_text", "Geofence Service is running"))
                .setContentTitle(p.getProperty("content_title", "Geofence Service is running"))
                .setContentText(p.getProperty("content_text", "This notification can be minimized in your Notification settings."))
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
    }

    private void checkOrCreateNotificationChannel(Properties p) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // An existing channel is left unchanged, so later edits to the asset texts do not rename
        // it.
        if (manager == null || manager.getNotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID) != null) {
            return;
        }

        String channelName = p.getProperty("channel_name", "Geofence Location Tracking");
        String description = p.getProperty("channel_desc", "This notification must always be visible when you are using geofences to track your phone.");

        NotificationChannel channel = new NotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
        channel.setDescription(description);

        manager.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
