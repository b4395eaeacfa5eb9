/*
 * Checks the bridge's key-value storage and its device attributes through SecurePreferences-backed
 * modules. Values written by one module are read back through a second module built on the same
 * activity, which shows they live in shared storage rather than in the module. The last test
 * covers moving values written straight into SecurePreferences, which happens only after
 * READ_PHONE_STATE is granted.
 */
package com.teltedor.homeappnativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.pribetor.Host;
import com.pribetor.MainActivity;
import com.valdanex.secure_preferences.SecurePreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BridgeStorageTest {
    private ActivityController<MainActivity> controller;
    private HomeAppNativeBridgeModule bridge;
    private final Host.Recorded result = new Host.Recorded();

    @Before
    public void setUp() {
        controller = Host.startMainActivity();
        bridge = Host.bridge(controller.get());
    }

    @Test
    public void storedValuesAreKeptEncryptedAndSurviveANewModule() throws Exception {
        bridge.setStoredValue("mobile_id", "m-1", result.promise);
        bridge.setStoredValue("brand", "valdanex", result.promise);
        // Only the second write's result is checked, since result.last() holds just the latest
        // settlement.
        assertEquals("resolve [success]", result.last());
        // The raw preferences file must not hold the plain value under the plain key; a null read
        // also satisfies this.
        assertNotEquals("m-1", controller.get().getSharedPreferences("secure_preferences_keystore", 0)
                .getString("mobile_id", null));

        HomeAppNativeBridgeModule second = Host.bridge(controller.get());
        second.getStoredValue("mobile_id", result.promise);
        assertEquals("resolve [m-1]", result.last());
        second.getStoredValue("missing", result.promise);
        // An absent key resolves with null instead of rejecting.
        assertEquals("resolve [null]", result.last());
        second.getAllStoredValues(result.promise);
        // Strips the "resolve [" prefix and the closing "]" so the remainder parses as a JSON
        // object.
        JSONObject all = new JSONObject(result.last().substring("resolve [".length(), result.last().length() - 1));
        assertEquals("valdanex", all.getString("brand"));
        // Exactly the two keys set above, so no extra entries leak into getAllStoredValues.
        assertEquals(2, all.length());

        // clearStoredValue removes one key; clearStoredValues at 159 empties the store to "{}".
        second.clearStoredValue("brand", result.promise);
        second.getStoredValue("brand", result.promise);
        assertEquals("resolve [null]", result.last());
        second.clearStoredValues(result.promise);
        second.getAllStoredValues(result.promise);
        assertEquals("resolve [{}]", result.last());
    }

    @Test
    public void platformAttributesKeepTheDeviceUuid() throws Exception {
        bridge.getPlatformAttributes(result.promise);
        // Two modules ask for attributes; deviceUUID must match, so it is persisted rather than
        // made per module.
        JSONObject first = new JSONObject(result.last().substring("resolve [".length(), result.last().length() - 1));
        Host.bridge(controller.get()).getPlatformAttributes(result.promise);
        JSONObject second = new JSONObject(result.last().substring("resolve [".length(), result.last().length() - 1));

        assertEquals("com.gallanor.android", first.getString("bundleIdentifier"));
        assertEquals("android", first.getString("platformName"));
        assertEquals(first.getString("deviceUUID"), second.getString("deviceUUID"));
        assertEquals("35.0.0", first.getString("parsedOsVersion"));
    }

    @Test
    public void legacySettingsMoveOnlyOnceThePhoneStatePermissionIsGranted() {
        // Writes the value straight into SecurePreferences, outside the bridge's own stored
        // values, so getStoredValue cannot see it before migration.
        new SecurePreferences(controller.get()).edit().putString("api_key", "k-1").commit();
        bridge.needsPermissionToMigrateLocalSettings(result.promise);
        assertEquals("resolve [true]", result.last());

        bridge.requestPermissionToMigrateLocalSettings(result.promise);
        // Request code 0 answers the first dialog; denial resolves false and leaves api_key
        // unreadable through the bridge.
        controller.get().onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertEquals("resolve [false]", result.last());
        bridge.getStoredValue("api_key", result.promise);
        assertEquals("resolve [null]", result.last());

        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission already granted, the request resolves true at once without a dialog
        // answer, and the migrated api_key becomes readable.
        bridge.requestPermissionToMigrateLocalSettings(result.promise);
        assertEquals("resolve [true]", result.last());
        bridge.getStoredValue("api_key", result.promise);
        assertEquals("resolve [k-1]", result.last());
        // Once migrated, no further permission is needed.
        bridge.needsPermissionToMigrateLocalSettings(result.promise);
        assertEquals("resolve [false]", result.last());
    }
}
