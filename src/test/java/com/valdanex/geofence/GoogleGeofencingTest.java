/*
 * Exercises the Play-services geofencing path end to end: the bridge stores and acknowledges
 * geofences, the event receiver turns transition broadcasts into HTTP posts and recorded
 * crossings, the polling service runs in the foreground, and the boot receiver re-registers stored
 * fences. A LocalServer records each HTTP request, and tests call server.next() in the order
 * requests are expected, so an unread acknowledgement would be mistaken for a later request.
 * Credentials are stored before each test so every request can carry them.
 */
package com.valdanex.geofence;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;

import com.facebook.react.bridge.JavaOnlyArray;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.pribetor.Host;
import com.pribetor.LocalServer;
import com.pribetor.MainActivity;
import com.teltedor.homeappnativebridge.HomeAppNativeBridgeModule;
import com.valdanex.geofence.models.SimpleGeofenceStore;
import com.valdanex.geofence.providers.GoogleBootCompletedReceiver;
import com.valdanex.geofence.providers.GoogleGeofenceEventReceiver;
import com.valdanex.geofence.providers.GoogleGeofenceLocationPollingService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GoogleGeofencingTest {
    private MainActivity activity;
    private Application app;
    private HomeAppNativeBridgeModule bridge;
    private LocalServer server;
    private final Host.Recorded result = new Host.Recorded();

    @Before
    public void setUp() throws Exception {
        activity = Host.startMainActivity().get();
        app = activity.getApplication();
        bridge = Host.bridge(activity);
        server = new LocalServer();
        // Stored before any geofence call so acknowledgements and transition posts carry the
        // credential headers.
        Fences.storeCredentials(app);
    }

    @After
    public void tearDown() {
        // Closed after each test so the next test's server starts with no queued requests.
        server.close();
    }

    /** A geofencing broadcast as Play services sends it. */
    private static Intent transition(int transition, String id) {
        // The extras carry the transition type, a list holding one serialized Geofence with the
        // given request id, and a triggering location.
        Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(45.0, -93.0, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("gps"));
    }

    @Test
    public void setGeofencesStoresAndAcknowledgesThemAndRemovesThoseLeftOut() throws Exception {
        bridge.setGeofences(JavaOnlyArray.of(Fences.geofence(server, "g1", 45.0, -93.0),
                Fences.geofence(server, "g2", 45.1, -93.1)), result.promise);
        assertEquals("resolve [success]", result.last());
        // Two fences give two PUT acknowledgements; their order is not checked, so only the
        // "/ack/g" prefix is.
        for (int i = 0; i < 2; i++) {
            LocalServer.Request ack = server.next();
            assertEquals("PUT", ack.method);
            assertTrue(ack.path.startsWith("/ack/g"));
            assertEquals("mobile-1", ack.headers.get("x-mobileid"));
            assertEquals("key-1", ack.headers.get("x-apikey"));
            assertEquals("trane", ack.headers.get("x-associatedbrand"));
        }

        // Sending only g2 acknowledges it again and deletes g1 from the store, leaving one fence.
        bridge.setGeofences(JavaOnlyArray.of(Fences.geofence(server, "g2", 45.1, -93.1)), result.promise);
        assertEquals("/ack/g2", server.next().path);
        SimpleGeofenceStore store = new SimpleGeofenceStore(app);
        assertNull(store.getGeofence("g1"));
        assertEquals(1, store.getAll().size());
    }

    @Test
    public void pollingServiceRunsInTheForegroundWithTheAssetTexts() {
        // Started with no location permission granted, the service stops itself.
        GoogleGeofenceLocationPollingService denied = Robolectric.buildService(GoogleGeofenceLocationPollingService.class)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(denied).isStoppedBySelf());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        bridge.startGeofenceService(result.promise);
        // The intent the bridge started is reused to build the service, so the check runs against
        // the bridge's own start request.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GoogleGeofenceLocationPollingService.class.getName(), started.getComponent().getClassName());

        GoogleGeofenceLocationPollingService service = Robolectric.buildService(GoogleGeofenceLocationPollingService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Geofencing is on", notification.extras.getString(Notification.EXTRA_TITLE));
        // Title and channel come from the app's text assets, as the test name says.
        assertEquals("draradex-notification-channel", notification.getChannelId());

        bridge.stopGeofenceService(result.promise);
        assertEquals(GoogleGeofenceLocationPollingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void transitionsAreRecordedAndPostedAndOtherBroadcastsIgnored() throws Exception {
        bridge.setGeofences(JavaOnlyArray.of(Fences.geofence(server, "g1", 45.0, -93.0)), result.promise);
        // Consumes the acknowledgement so that later server.next() calls return transition posts.
        server.next();
        GoogleGeofenceEventReceiver receiver = new GoogleGeofenceEventReceiver();

        // An enter transition posts to the fence's enter link with the stored API key; exit posts
        // to the exit link.
        receiver.onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "g1"));
        LocalServer.Request enter = server.next();
        assertEquals("POST /enter/g1", enter.method + " " + enter.path);
        assertEquals("key-1", enter.headers.get("x-apikey"));
        receiver.onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "g1"));
        assertEquals("/exit/g1", server.next().path);

        // A dwell transition, an intent with only an action and an empty intent must produce no
        // request; the 300 ms wait gives any stray request time to arrive before poll checks.
        receiver.onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_DWELL, "g1"));
        receiver.onReceive(app, new Intent("poll"));
        receiver.onReceive(app, new Intent());
        Thread.sleep(300);
        assertNull(server.poll());

        bridge.getGeofenceCrossings(result.promise);
        JSONArray crossings = new JSONArray(result.last().substring("resolve [".length(), result.last().length() - 1));
        // Only the enter and exit were recorded, in that order; the ignored broadcasts added
        // nothing.
        assertEquals(2, crossings.length());
        assertEquals("g1", crossings.getJSONObject(0).getString("geofenceId"));
        assertEquals("Entered", crossings.getJSONObject(0).getString("direction"));
        assertEquals("Exited", crossings.getJSONObject(1).getString("direction"));
    }

    @Test
    public void bootRegistersStoredGeofencesAgainOnlyWithThePermissions() throws Exception {
        bridge.setGeofences(JavaOnlyArray.of(Fences.geofence(server, "g1", 45.0, -93.0)), result.promise);
        server.next();
        GoogleBootCompletedReceiver receiver = new GoogleBootCompletedReceiver();

        // Without location permissions, boot neither starts the polling service nor sends
        // anything.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        // With fine, coarse and background location granted, boot acknowledges g1 again and starts
        // the polling service.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("/ack/g1", server.next().path);
        assertEquals(GoogleGeofenceLocationPollingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
