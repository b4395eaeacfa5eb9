/*
 * Drives the Draradex location engine through DraradexNativeProvider with simulated GPS fixes and
 * alarm firings on Robolectric's clock. checkNow advances time and fires the engine's
 * geofence-check alarm, and fixAt feeds a fix through the location manager; entry and exit are
 * then seen as POSTs to a LocalServer and as recorded crossings. The API is a singleton, so each
 * test destroys it afterwards, and the package-update test relies on the order of start, stop and
 * destroy calls.
 */
package com.valdanex.geofence.providers;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.draradex.android.sdk.location.DraradexLocationProviderApiPackageUpdatedReceiver;
import com.pribetor.Host;
import com.pribetor.LocalServer;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.geofence.models.SimpleGeofenceStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

/** The engine's classes are instrumented, so that they read Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.draradex.locationengine")
public class DraradexNativeProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);

    /** The API is a process-wide singleton: each test leaves none running. */
    @After
    public void stopTheApi() {
        DraradexLocationProviderApi.getInstance(app).destroy();
    }

    /** The engine's next geofence check comes due: its alarm goes off. */
    private void checkNow() throws Exception {
        // Two minutes forward makes the scheduled check due; only alarms whose action ends in
        // GEOFENCE_CHECK are fired, others stay untouched.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("GEOFENCE_CHECK")) {
                alarm.operation.send();
            }
        }
        Host.awaitIdle();
    }

    /** A GPS fix, as the phone's location manager gives it. */
    private void fixAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 10 m accuracy keeps the fix well inside the 100 m radius; time and elapsed realtime
        // come from the current clocks so the fix counts as fresh.
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        Host.awaitIdle();
    }

    @Test
    public void entersAndLeavesAGeofenceFromLocationFixes() throws Exception {
        androidkeystore.AndroidKeyStoreProvider.install();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // GPS on and network off, so fixes arrive from the GPS provider only.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        try (LocalServer server = new LocalServer()) {
            // A 100 m circle; its enter and exit links point at the server and its acknowledgement
            // link is empty.
            SimpleGeofence home = new SimpleGeofence("d1", "Home", "45.0", "-93.0", 100, "", server.url("/enter/d1"), server.url("/exit/d1"));
            new SimpleGeofenceStore(app).setGeofence(home);
            DraradexNativeProvider provider = new DraradexNativeProvider(app);
            provider.startService();
            provider.addOrUpdateGeofence(home);

            // A check comes due before each fix, so the engine evaluates every fix as it arrives.
            checkNow();
            // 0.01 degrees of latitude is about 1.1 km north, outside the circle; 45.0002 at 571
            // is about 22 m from the centre, inside.
            fixAt(45.01, -93.0);
            checkNow();
            fixAt(45.0002, -93.0);
            LocalServer.Request enter = server.next();
            assertEquals("POST /enter/d1", enter.method + " " + enter.path);
            checkNow();
            fixAt(45.01, -93.0);
            assertEquals("/exit/d1", server.next().path);
            JSONArray crossings = new JSONArray(new com.valdanex.geofence.GeofenceManager(app).getGeofenceCrossingsAsJSON());
            // Entering and leaving recorded two crossings.
            assertEquals(2, crossings.length());

            // After removal, moving back inside produces no crossing, so the count stays 2.
            provider.removeGeofencesById(Collections.singletonList("d1"));
            checkNow();
            fixAt(45.0002, -93.0);
            assertEquals(2, new JSONArray(new com.valdanex.geofence.GeofenceManager(app).getGeofenceCrossingsAsJSON()).length());
        }
    }

    @Test
    public void aPackageUpdateRestartsOnlyAStartedApi() {
        DraradexNativeProvider provider = new DraradexNativeProvider(app);
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // Started and then stopped on purpose, the API is not restarted by a package update.
        provider.startService();
        provider.stopService();
        assertTrue(DraradexLocationProviderApi.isStopped());
        new DraradexLocationProviderApiPackageUpdatedReceiver().onReceive(app, replaced);
        assertTrue(DraradexLocationProviderApi.isStopped());

        provider.startService();
        // The update ends the process that ran the API.
        DraradexLocationProviderApi.getInstance(app).destroy();
        new DraradexLocationProviderApiPackageUpdatedReceiver().onReceive(app, replaced);
        // Started and then ended without a stop, the API is brought back by the update receiver.
        assertFalse(DraradexLocationProviderApi.isStopped());
    }
}
