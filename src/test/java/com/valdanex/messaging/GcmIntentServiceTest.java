/*
 * Feeds push messages straight into GcmIntentService.onHandleWork and checks what each kind
 * produces. An alert becomes a system notification on a sounding channel when no screen is
 * showing, or a banner script on a ready Screen otherwise; a geofence message is stored, flagged
 * as updated and acknowledged to a LocalServer.
 */
package com.valdanex.messaging;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.pribetor.LocalServer;
import com.valdanex.geofence.models.SimpleGeofenceStore;
import com.valdanex.secure_preferences.SecurePreferences;
import com.valdanex.ui.activities.MainActivity;
import com.valdanex.ui.activities.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RecordingWebView.class, Screen.PlayServices.class}, instrumentedPackages = Screen.PLAY_SERVICES)
public class GcmIntentServiceTest {
    private Application app;
    private GcmIntentService service;
    // The message holds spaces and an ampersand, which the banner test expects URL-encoded.
    private final Intent alert = new Intent().putExtra("title", "Alarm").putExtra("message", "Door open & alarm").putExtra("unread", "1");

    @Before
    public void setUp() {
        androidkeystore.AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // Created but never started; each test calls onHandleWork directly.
        service = Robolectric.buildService(GcmIntentService.class).create().get();
    }

    @Test
    public void alertsInTheBackgroundAreNotificationsOnASoundingChannel() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        service.onHandleWork(alert);
        Notification withSound = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Alarm", withSound.extras.getString(Notification.EXTRA_TITLE));
        // The alerts channel uses default importance, and tapping the notification opens
        // MainActivity.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("alerts-channel-id").getImportance());
        assertEquals(MainActivity.class.getName(),
                shadowOf(withSound.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same alert twice gives two notifications, not one replaced.
        service.onHandleWork(alert);
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void alertsOnTheResumedScreenBecomeItsBanner() {
        Screen screen = new Screen("120.0.6099.43").ready();
        service.onHandleWork(alert);
        // Spaces become %20 and "&" becomes %26 in the banner call, and no notification is posted.
        assertTrue(screen.scripts().contains("PlatformInterface.bannerMessage(\"Door%20open%20%26%20alarm\");"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void geofenceMessagesAddTheGeofenceAndMarkTheUpdate() throws Exception {
        // Fine location is granted before the geofence message arrives.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        try (LocalServer server = new LocalServer()) {
            // The geofence JSON has no enter or exit links, only an acknowledgement link on the
            // local server.
            service.onHandleWork(new Intent().putExtra("geofence", "{\"id\":\"g5\",\"name\":\"Shop\",\"latitude\":\"44.9\","
                    + "\"longitude\":\"-93.2\",\"radius\":80,\"hrefAcknowledge\":\"" + server.url("/ack/g5") + "\"}"));
            assertEquals("Shop", new SimpleGeofenceStore(app).getGeofence("g5").getName());
            // The update flag is the string "true" in SecurePreferences.
            assertEquals("true", new SecurePreferences(app).getString("geofences_updated", null));
            assertEquals("/ack/g5", server.next().path);
        }
    }
}
