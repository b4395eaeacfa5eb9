/*
 * Drives the React Native bridge's location-permission methods through a Robolectric MainActivity
 * and checks the JSON each promise settles with. Permission dialogs are simulated: the helper
 * answer feeds a result into the activity and cycles it through pause and resume before the test
 * reads result.last(). The first test walks status from none to foreground to background in one
 * sequence, so each step depends on what earlier steps granted. The other tests cover a bridge
 * that outlives its activity and the location-services check.
 */
package com.teltedor.homeappnativebridge;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.pribetor.Host;
import com.pribetor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BridgeLocationPermissionTest {
    private ActivityController<MainActivity> controller;
    private HomeAppNativeBridgeModule bridge;
    /**
     * Shared by every call in a test, so each assertion reads only the latest settlement, rendered
     * as "resolve [value]".
     */
    private final Host.Recorded result = new Host.Recorded();
    /**
     * Starts at 0 and rises by one per answer, so each simulated dialog result carries a new
     * request code.
     */
    private int requestCode;

    @Before
    public void setUp() {
        controller = Host.startMainActivity();
        bridge = Host.bridge(controller.get());
    }

    /** The user answers the permission dialog the bridge opened. */
    private void answer(boolean grant, String... permissions) {
        // Only a grant changes the shadow application's permissions; a denial leaves whatever was
        // granted earlier in place.
        if (grant) {
            shadowOf(controller.get().getApplication()).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(requestCode++, permissions, results);
        // Each answer ends with this pause and resume, and only after it does the test read the
        // promise's result.
        controller.pause().resume();
    }

    @Test
    public void requestsAndReportsLocationPermissions() {
        bridge.getCurrentLocationPermissions(result.promise);
        assertEquals("resolve [{\"status\":\"none\",\"highPrecision\":false}]", result.last());

        bridge.requestForegroundLocationPermission(result.promise);
        // With both foreground permissions denied, the status stays none.
        answer(false, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertEquals("resolve [{\"status\":\"none\",\"highPrecision\":false}]", result.last());

        // Coarse location alone gives foreground status with highPrecision false; once fine is
        // granted at 63, highPrecision turns true.
        shadowOf(controller.get().getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        bridge.getCurrentLocationPermissions(result.promise);
        assertEquals("resolve [{\"status\":\"foreground\",\"highPrecision\":false}]", result.last());

        bridge.requestForegroundLocationPermission(result.promise);
        answer(true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertEquals("resolve [{\"status\":\"foreground\",\"highPrecision\":true}]", result.last());

        bridge.requestBackgroundLocationPermission(result.promise);
        // Denying background location leaves the foreground, high-precision status untouched.
        answer(false, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        assertEquals("resolve [{\"status\":\"foreground\",\"highPrecision\":true}]", result.last());

        bridge.requestBackgroundLocationPermission(result.promise);
        // Only background is asked for here, because both foreground permissions were granted at
        // 63.
        answer(true, ACCESS_BACKGROUND_LOCATION);
        assertEquals("resolve [{\"status\":\"background\",\"highPrecision\":true}]", result.last());
    }

    @Test
    public void aRecreatedActivityAsksForTheNextRequest() {
        // The context is kept so that the same module can be told about the replacement activity
        // at 84.
        ReactApplicationContext context = Host.reactContext(controller.get());
        bridge = new HomeAppNativeBridgeModule(context);
        bridge.requestForegroundLocationPermission(result.promise);
        answer(false, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        // The activity that served the first request is destroyed; the second request must go
        // through the new one registered by onHostResume.
        controller.pause().stop().destroy();
        controller = Host.startMainActivity();
        context.onHostResume(controller.get());
        bridge.requestForegroundLocationPermission(result.promise);
        answer(true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertEquals("resolve [{\"status\":\"foreground\",\"highPrecision\":true}]", result.last());
    }

    @Test
    public void locationServicesNeedGpsNetworkAndHighAccuracy() {
        // GPS on and high-accuracy mode are not enough while the network provider is off: the
        // result is false until it is enabled at 100.
        LocationManager locationManager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Settings.Secure.putInt(controller.get().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        bridge.areLocationServicesEnabled(result.promise);
        assertEquals("resolve [false]", result.last());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bridge.areLocationServicesEnabled(result.promise);
        assertEquals("resolve [true]", result.last());
    }
}
