/*
 * Receives Firebase Cloud Messaging data payloads and sends each one down an alert path or a
 * geofence-update path, depending on which set of keys the payload carries. An alert becomes a
 * system notification when a proteus is stored or the app is not in the foreground. Otherwise the
 * alert is emitted as an FCM_MESSAGE event to the running React Native context. A geofence payload
 * is turned into a SimpleGeofence and handed to GeofenceManager, but only when the geofencing
 * preference is on and fine and background location are granted. The static notification counter
 * is shared by every instance of this service.
 */
package com.pribetor.messaging;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pribetor.AppLifecycleHandler;
import com.pribetor.MainActivity;
import com.pribetor.R;
import com.valdanex.Constants;
import com.valdanex.geofence.GeofenceManager;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.localstorage.LocalStorageService;
import com.valdanex.secure_preferences.SecurePreferences;
import com.valdanex.util.PermissionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class NereusFirebaseMessagingService<T> extends FirebaseMessagingService {
    private static final String NOTIFICATION_CHANNEL_ID = "alerts-channel-id";
    /**
     * Incremented before each post, so ids start at 1 and each native notification gets its own id
     * instead of replacing the one before. Because it is static, it starts again at 0 when the
     * process is recreated.
     */
    private static int notificationId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        var data = remoteMessage.getData();
        // The alert check runs first, so a payload that satisfies both validators is treated as an
        // alert. A payload that matches neither is dropped without a log entry.
        if (Notification.isValidData(data)) {
            Log.d(Constants.APPTAG, "alert notification received");
            this.sendNotification(data);
        } else if (SimpleGeofence.isValidData(data)){
            Log.d(Constants.APPTAG, "geofence update notification received");
            this.updateGeofence(data);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
    }

    /**
     * When no React context exists yet, nothing is emitted, so the alert is lost rather than
     * queued.
     */
    private void sendEventToReactNative(Notification notification) {
        var reactInstanceManager = ((ReactApplication)getApplication()).getReactNativeHost().getReactInstanceManager();
        var reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext != null) {
            try {
                // URLEncoder turns each space into '+', which is then rewritten to %20. For
                // example, the message 'Door open' is sent as triggerBannerMessage("Door%20open").
                // Quotes and other reserved characters are percent-encoded too, so they cannot
                // break out of the quoted argument.
                var message = "triggerBannerMessage(\"" +
                        URLEncoder.encode(notification.getMessage(), "utf-8").replace("+", "%20") +
                        "\")";
                reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("FCM_MESSAGE", message);
            } catch (UnsupportedEncodingException e) {
                Log.e(Constants.APPTAG, "Encoding exception: " + e.getMessage());
            }
        }
    }

    private void sendNotification(Map<String, String> data) {
        Notification notification = new Notification(data);
        Context context = getApplicationContext();

        LocalStorageService localStorage = new LocalStorageService(context);
        // with a proteus selected or the app in the background show a native notification, otherwise send the message to the UI
        boolean isProteusSelected = localStorage.getString("proteus_selected", null) != null;

        if (isProteusSelected) {
            addNativeNotification(notification);
        } else if (!AppLifecycleHandler.isAppInForeground()){
            addNativeNotification(notification);
        } else {
            sendEventToReactNative(notification);
        }
    }

    private void addNativeNotification(Notification notification) {
        Context context = getApplicationContext();
        int notificationIconId = R.drawable.notification_icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(notificationIconId)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentTitle(notification.getTitle())
                .setTicker(notification.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notification.getMessage()))
                .setContentText(notification.getMessage());

        // Every notification opens MainActivity with no extras. Request code 0 with
        // FLAG_UPDATE_CURRENT means all of them share one PendingIntent. FLAG_IMMUTABLE is
        // required when targeting Android 12 or later.
        Intent notificationIntent = new Intent(context, MainActivity.class);

        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(intent);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service the alert is dropped and the counter is left unchanged.
        if (mNotificationManager == null) {
            return;
        }

        mNotificationManager.notify(++notificationId, builder.build());
    }

    private void updateGeofence(Map<String, String> data) {
        Context context = getApplicationContext();

        var securePrefs = new SecurePreferences(context);
        // A missing preference reads as "true", so geofencing stays on unless some other value has
        // been stored.
        if (!securePrefs
                .getString("geofencing_enabled", "true")
                .equals("true")
        ) {
            return;
        }

        // Fine and background location must both be granted; otherwise the update is ignored
        // rather than kept for later.
        if (!PermissionUtil.checkPermissions(context,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }
        )) {
            return;
        }

        // GeofenceManager stores the geofence, registers it with the native provider and then
        // acknowledges every stored geofence again.
        SimpleGeofence geofence = SimpleGeofence.fromData(data);
        GeofenceManager geofenceManager = new GeofenceManager(context);
        geofenceManager.addGeofence(geofence);
    }
}
