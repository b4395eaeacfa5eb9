/*
 * Checks the page's location calls: the permission check and its answer, the state of location
 * services and the warning text built from it, and geofences. The geofences are stored,
 * acknowledged, served by a polling service and reported when crossed. Acknowledgements and
 * crossings are sent to a LocalServer, whose next() returns the recorded requests in order.
 */
package com.valdanex.ui.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.pribetor.LocalServer;
import com.valdanex.geofence.Fences;
import com.valdanex.geofence.GeofenceManager;
import com.valdanex.geofence.models.SimpleGeofenceStore;
import com.valdanex.geofence.providers.GoogleGeofenceLocationPollingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RecordingWebView.class, Screen.PlayServices.class}, instrumentedPackages = Screen.PLAY_SERVICES)
public class WebViewLocationTest {
    @Test
    public void reportsLocationPermissionsAndServices() {
        Screen screen = new Screen("120.0.6099.43").ready();
        screen.page.checkLocationPermissions("perm");
        // The denial arrives with request code 1, and the page is answered with a bare boolean,
        // not a JSON string.
        screen.activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("PlatformInterface._invokeCallback('perm', false);", screen.lastScript());
        shadowOf(screen.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Once the permission is granted, a second check answers true.
        screen.page.checkLocationPermissions("perm");
        assertEquals("PlatformInterface._invokeCallback('perm', true);", screen.lastScript());

        LocationManager locationManager = (LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE);
        // Only GPS is on and the mode is sensors-only, so services count as not enabled. The
        // warning therefore lists both the missing network provider and the missing high-accuracy
        // mode.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Settings.Secure.putInt(screen.activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        screen.page.areLocationServicesEnabled("on");
        assertEquals("PlatformInterface._invokeCallback('on', false);", screen.lastScript());
        screen.page.getLocationServicesWarningMessage("warn");
        // In the script, each newline appears as two backslashes and an n, because it is escaped
        // once for the JSON and once more for the quoted script string.
        assertEquals("PlatformInterface._invokeCallback('warn', '{\"message\":\"Geofencing needs some additional location"
                + " services to be enabled to function properly:\\\\n\\\\n* Network-based location is not enabled.\\\\n"
                + "* High accuracy location mode is not enabled.\\\\n\\\\n\"}');", screen.lastScript());
    }

    @Test
    public void geofencesAreSetRunAndTheirCrossingsRead() throws Exception {
        Screen screen = new Screen("120.0.6099.43").ready();
        try (LocalServer server = new LocalServer()) {
            // The fence is tied to the local server, as the /ack and /enter requests below show.
            JSONObject geofence = new JSONObject(Fences.geofence(server, "g1", 45.0, -93.0).toHashMap());
            screen.page.setGeofences(new JSONArray().put(geofence).toString());
            // Setting geofences sends an acknowledgement for the fence id and stores the fence
            // under that id with its name.
            assertEquals("/ack/g1", server.next().path);
            assertEquals("Fence g1", new SimpleGeofenceStore(screen.activity).getGeofence("g1").getName());
            // Text that is not JSON leaves the stored set unchanged at one fence.
            screen.page.setGeofences("not json");
            assertEquals(1, new SimpleGeofenceStore(screen.activity).getAll().size());

            screen.page.startGeofenceService();
            // Starting the service queues the polling service, and stopping it must record a stop
            // request.
            assertEquals(GoogleGeofenceLocationPollingService.class.getName(),
                    shadowOf(screen.activity.getApplication()).getNextStartedService().getComponent().getClassName());
            screen.page.stopGeofenceService();
            assertTrue(shadowOf(screen.activity.getApplication()).getNextStoppedService() != null);

            // Transition type 1 is handled as entering: the server sees /enter/g1 and the crossing
            // records direction Entered.
            new GeofenceManager(screen.activity).handleGeofenceTransitionEvent("g1", 1);
            assertEquals("/enter/g1", server.next().path);
            // Crossings are read back as JSON text holding the fence id, the stored name and the
            // direction.
            assertTrue(screen.page.getGeofenceCrossings().contains("\"geofenceId\":\"g1\",\"geofenceName\":\"Fence g1\",\"direction\":\"Entered\""));
        }
    }
}
