/*
 * Processes incoming cloud messages as queued background work: enqueueWork schedules the job under
 * a fixed id, and onHandleWork inspects the extras of each regular message. A message carrying a
 * title becomes a Notification, which is either handed to MainActivity when the app is in the
 * foreground or posted as a system notification. Otherwise a geofence payload is parsed and added,
 * but only when geofencing is enabled and fine location permission is held. Static state shared
 * across jobs tracks the last notification id and whether the alert channel has been created in
 * this process.
 */
package com.valdanex.messaging;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valdanex.geofence.GeofenceManager;
import com.valdanex.geofence.models.SimpleGeofence;
import com.pribetor.AppLifecycleHandler;
import com.valdanex.ui.activities.MainActivity;
import com.valdanex.secure_preferences.SecurePreferences;
import com.valdanex.util.VersionChecks;
import com.gallanor.android.R;

import permissions.dispatcher.PermissionUtils;

public class GcmIntentService extends JobIntentService {
    /**
     * Job id passed to enqueueWork; all work for this service is enqueued under this same id.
     */
    public static final int JOB_ID = 7;
    public static final String NOTIFICATION_CHANNEL_ID = "alerts-channel-id";
    /**
     * Incremented before each post, so the first system notification gets id 1 and later ones do
     * not replace earlier ones; it starts again at 0 when the process restarts.
     */
    public static int notificationId = 0;

    /**
     * Process-wide flag so the channel is built only on the first post; it resets with the
     * process.
     */
    private static boolean channelCreated = false;
    private static final String NOTIFICATION_KEY_GEOFENCE = "geofence";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // messageType separates regular messages from other kinds; only MESSAGE_TYPE_MESSAGE is
        // acted on below.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If title is set assume it's a new notification
                if (extras.getString(Notification.KEY_TITLE) != null) {
                    sendNotification(extras);
                }
                else if (extras.getString(NOTIFICATION_KEY_GEOFENCE) != null) {
                    // Reached only when there is no title, so a message carrying both keys is
                    // treated as a notification and its geofence is ignored.
                    updateGeofence(extras);
                }
            }
        }
    }

    // Hand the notification to the app when it is in the foreground, otherwise post a system notification.
    private void sendNotification(Bundle bundle) {
        // The Notification constructor parses the unread count, so a bundle without a numeric
        // unread value throws here before anything is shown.
        Notification notification = new Notification(bundle);

        if (AppLifecycleHandler.isAppInForeground()) {
            MainActivity.postNotification(notification);
        }
        else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(VersionChecks.getNotificationIcon())
                            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                            .setContentTitle(notification.getTitle())
                            .setTicker(notification.getMessage())
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                            .setContentText(notification.getMessage());

            // Sound is read from preferences on every post, but on Oreo and later the channel's
            // importance, fixed when the channel is created, also governs sound.
            if (getSoundEnabled()) {
                mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            }

            Intent intent = new Intent(this, MainActivity.class);
            // Request code 0 and an identical intent mean every posted notification shares one
            // PendingIntent that opens MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(contentIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // If the system service is unavailable, the notification is dropped and the counter is
            // not advanced.
            if (mNotificationManager != null) {
                // Since android Oreo notification channel is needed.
                checkOrCreateChannel(mNotificationManager);
                notificationId++;
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Add the geofence from the message and mark the geofences as updated in the secure preferences.
     */
    private void updateGeofence(Bundle bundle) {
        String bundleGeofence = bundle.getString(NOTIFICATION_KEY_GEOFENCE);
        SecurePreferences sp = new SecurePreferences(this);
        // A missing key defaults to "true", so geofencing counts as enabled unless some other
        // string has been stored.
        Boolean geofenceEnabled = sp.getString("geofencing_enabled", "true").equals("true");

        // Both the preference and the fine location permission must hold; otherwise the message is
        // dropped without writing the flag.
        if (geofenceEnabled && PermissionUtils.hasSelfPermissions(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            SharedPreferences.Editor editor = sp.edit();
            // The flag is written before the geofence is added.
            editor.putString("geofences_updated", "true");
            // commit writes synchronously, so the flag is persisted before the geofence add
            // starts.
            editor.commit();

            SimpleGeofence simpleGeofence = SimpleGeofence.fromJson(bundleGeofence);
            GeofenceManager geofenceManager = new GeofenceManager(this);
            geofenceManager.addGeofence(simpleGeofence);
        }
    }

    private boolean getSoundEnabled() {
        SecurePreferences sp = new SecurePreferences(this);
        // Defaults to sound enabled when the preference has never been set.
        return sp.getBoolean("notification_sound_enabled", true);
    }

    private void checkOrCreateChannel(NotificationManager notificationManager) {
        // Channels exist only from Oreo on; the static flag skips repeat creation within one
        // process.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !channelCreated && notificationManager != null) {
            CharSequence name = "Alerts";
            String description = getApplicationContext().getResources().getString(R.string.notification_channel_desc);
            boolean soundEnabled = getSoundEnabled();
            // Importance comes from the sound setting at first creation: with sound off the
            // channel is LOW, and toggling sound later does not change it here.
            int importance = soundEnabled ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);

            channelCreated = true;
        }
    }
}
