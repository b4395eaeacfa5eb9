/*
 * Feeds data-only Firebase messages straight into onMessageReceived of a service built by
 * Robolectric and checks their effects. Alerts that carry a title and message become notifications
 * on an alerts channel that open MainActivity. They are held back once MainActivity runs, and show
 * again while a selection is stored in local storage. Geofence messages are dropped until fine and
 * background location are granted and the secure setting geofencing_enabled reads true; the
 * geofence is then stored and its acknowledge link called on a local server, with no notification
 * posted.
 */
package com.pribetor.messaging;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.pribetor.Host;
import com.pribetor.LocalServer;
import com.pribetor.MainActivity;
import com.valdanex.geofence.models.SimpleGeofenceStore;
import com.valdanex.localstorage.LocalStorageService;
import com.valdanex.secure_preferences.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NereusFirebaseMessagingServiceTest {
    private Application app;
    private NotificationManager notifications;
    private NereusFirebaseMessagingService<?> service;

    @Before
    public void setUp() {
        // Installed before the service and its storage are built in each test.
        androidkeystore.AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        service = Robolectric.setupService(NereusFirebaseMessagingService.class);
    }

    /**
     * Arguments are read as key, value pairs; an odd count throws on the missing value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        // Addresses the message to a sender on Google's messaging service; the data pairs carry
        // the whole content.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@gcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void alertsBecomeNotificationsUnlessTheAppIsOnScreen() {
        RemoteMessage alert = message("title", "Alarm", "message", "Front door opened", "unread", "2");
        service.onMessageReceived(alert);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("alerts-channel-id", shown.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel(shown.getChannelId()).getImportance());
        assertEquals("Alarm", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Front door opened", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // With MainActivity started, the same alert adds nothing, so the count stays at 1.
        Host.startMainActivity();
        service.onMessageReceived(alert);
        assertEquals(1, shadowOf(notifications).size());

        // A stored selection brings alerts back as notifications even while the activity runs.
        new LocalStorageService(app).putString("proteus_selected", "p-1");
        service.onMessageReceived(alert);
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void geofenceMessagesAddTheGeofenceWhenGeofencingMayRun() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Latitude and longitude arrive as strings and radius as a number; only the
            // acknowledge link points at the local server.
            String geofence = "{\"id\":\"g9\",\"name\":\"Cabin\",\"latitude\":\"46.1\",\"longitude\":\"-94.2\",\"radius\":150,"
                    + "\"hrefAcknowledge\":\"" + server.url("/ack/g9") + "\",\"hrefEnter\":\"\",\"hrefExit\":\"\"}";
            SimpleGeofenceStore store = new SimpleGeofenceStore(app);

            // No location permissions are granted yet, so nothing is stored.
            service.onMessageReceived(message("geofence", geofence));
            assertNull(store.getGeofence("g9"));

            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
            new SecurePreferences(app).edit().putString("geofencing_enabled", "false").commit();
            service.onMessageReceived(message("geofence", geofence));
            // A message without a geofence key must also leave the store untouched.
            service.onMessageReceived(message("other", "x"));
            assertNull(store.getGeofence("g9"));

            new SecurePreferences(app).edit().putString("geofencing_enabled", "true").commit();
            service.onMessageReceived(message("geofence", geofence));
            assertEquals("Cabin", store.getGeofence("g9").getName());
            // next waits up to ten seconds, so the acknowledgement may be sent from another
            // thread.
            assertEquals("/ack/g9", server.next().path);
            assertEquals(0, shadowOf(notifications).size());
        }
    }
}
