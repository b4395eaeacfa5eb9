/*
 * Checks the page's device-facing calls on a Screen whose page has reported ready. These cover
 * screen and keyboard state, installed-app lookup by short name, analytics logging, settings
 * intents, exiting, saving images behind the storage permission, Wi-Fi scanning and joining, and
 * fingerprint authentication. Most results are read from Robolectric shadows of the platform
 * services or from the last script the activity evaluated.
 */
package com.valdanex.ui.activities;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.pribetor.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RecordingWebView.class, Screen.PlayServices.class}, instrumentedPackages = Screen.PLAY_SERVICES)
public class WebViewInterfaceTest {
    @Test
    public void screenCallsReachTheDevice() {
        Screen screen = new Screen("120.0.6099.43").ready();
        // Resets the static debugging flag first; the page is then told through a banner script
        // whose text is URL-encoded, with spaces as %20.
        WebView.setWebContentsDebuggingEnabled(false);
        screen.page.enableRemoteDebugging();
        assertEquals("PlatformInterface.bannerMessage(\"Remote%20debugging%20enabled.\");", screen.lastScript());
        screen.page.keepScreenOn();
        assertTrue(screen.webView.getKeepScreenOn());
        screen.page.allowScreenDimming();
        assertFalse(screen.webView.getKeepScreenOn());
        InputMethodManager keyboard = screen.activity.getSystemService(InputMethodManager.class);
        // Shows the keyboard first so that hiding it can be observed.
        keyboard.showSoftInput(screen.webView, 0);
        screen.page.hideSoftKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The short name maps to a package that is not installed yet, so the lookup is false; it
        // turns true once that package is installed, and an unknown name stays false.
        assertFalse(screen.page.hasAppInstalled("nest"));
        PackageInfo nest = new PackageInfo();
        nest.packageName = "com.nest.android";
        shadowOf(screen.activity.getPackageManager()).installPackage(nest);
        assertTrue(screen.page.hasAppInstalled("nest"));
        assertFalse(screen.page.hasAppInstalled("other"));

        screen.page.sendGoogleAnalyticsEvent("panel", "arm", "away");
        screen.page.sendGoogleAnalyticsTiming("panel", "load", "home", 250L);
        // Analytics calls are checked through log lines under this tag. The timing value appears
        // as the utt parameter, and the event's category, action and label appear as ec, ea and
        // el.
        assertTrue(ShadowLog.getLogsForTag("myValdanexMobile").stream().anyMatch(log -> log.msg.contains("&utt=250")));
        assertTrue(ShadowLog.getLogsForTag("myValdanexMobile").stream().anyMatch(log ->
                log.msg.contains("&ec=panel") && log.msg.contains("&ea=arm") && log.msg.contains("&el=away")));

        screen.page.openAppSettings();
        // Each settings screen is started as an activity from the application. Each
        // getNextStartedActivity call consumes one, so the three checks must follow the three
        // calls in the same order.
        Intent appSettings = shadowOf(screen.activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The details screen is opened for the app's own package through a package: URI.
        assertEquals("package:com.gallanor.android", appSettings.getDataString());
        screen.page.openLocationServiceSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.activity.getApplication()).getNextStartedActivity().getAction());
        screen.page.openWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen.activity.getApplication()).getNextStartedActivity().getAction());

        screen.page.exitApp();
        // After exitApp the activity is finishing.
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void savesImagesOnlyWithTheStoragePermission() {
        Screen screen = new Screen("120.0.6099.43").ready();
        screen.page.saveImage("shot", "/9j/4AAQSkZJRg==");
        // The denial is delivered with request code 0 right after the save, and the page hears
        // hasPermission false with an explanatory message.
        screen.activity.onRequestPermissionsResult(0, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("PlatformInterface._invokeCallback('shot', '{\"hasPermission\": false, \"message\": \"Cannot save screenshot"
                + " without permission to write to device storage.\"}');", screen.lastScript());

        shadowOf(screen.activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.page.saveImage("shot", "/9j/4AAQSkZJRg==");
        // With the permission already granted, the save answers at once with hasPermission true.
        assertEquals("PlatformInterface._invokeCallback('shot', '{\"hasPermission\": true, \"message\": \"Screenshot saved to device.\"}');", screen.lastScript());
        // Exactly one content-resolver insert shows the image was written only on the granted
        // call.
        assertEquals(1, shadowOf(screen.activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void scansForNamedWifiNetworksAndJoinsOne() {
        Screen screen = new Screen("120.0.6099.43").ready();
        WifiManager wifi = (WifiManager) screen.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        ScanResult hidden = new ScanResult();
        // The callback below lists only "Home", so a result with an empty SSID is left out.
        hidden.SSID = "";
        shadowOf(wifi).setScanResults(Arrays.asList(home, hidden));
        screen.page.wifiScan("scan");
        // The scan's broadcast reaches the receiver with the context it was registered with, as on a phone.
        for (ShadowApplication.Wrapper registered : shadowOf(screen.activity.getApplication()).getRegisteredReceivers()) {
            // Only receivers registered for the scan-results action are fired.
            if (registered.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                registered.getBroadcastReceiver().onReceive(registered.getContext(), new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }
        }
        // The scan result reaches the page as a JSON array of network names.
        assertEquals("PlatformInterface._invokeCallback('scan', '[\"Home\"]');", screen.lastScript());

        screen.page.connectToWifiNetwork("Home", "secret");
        // getLastEnabledNetwork returns a pair whose first value is the network id.
        int netId = shadowOf(wifi).getLastEnabledNetwork().first;
        // The SSID and the key are stored wrapped in double quotes, the form WifiConfiguration
        // uses for text values.
        assertEquals("\"Home\"", shadowOf(wifi).getWifiConfiguration(netId).SSID);
        assertEquals("\"secret\"", shadowOf(wifi).getWifiConfiguration(netId).preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(netId));
    }

    @Test
    public void authenticatesWithTheFingerprintSensor() {
        Screen screen = new Screen("120.0.6099.43").ready();
        ShadowFingerprintManager sensor = Shadow.extract(screen.activity.getSystemService(FingerprintManager.class));
        // Availability stays false until hardware is detected and at least one fingerprint is
        // enrolled.
        assertFalse(screen.page.isFingerprintAuthAvailable());
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        assertTrue(screen.page.isFingerprintAuthAvailable());

        screen.page.authenticateWithFingerprint("fp");
        // The dialog appears only after queued work runs, so the test waits before checking that
        // it is showing.
        Host.awaitIdle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        sensor.authenticationSucceeds();
        Host.awaitIdle();
        // Success reports success true and closes the dialog.
        assertEquals("PlatformInterface._invokeCallback('fp', '{\"success\":true,\"wasIntentionallyCancelled\":false}');", screen.lastScript());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.page.authenticateWithFingerprint("fp");
        // A failed match reports success false without marking the attempt as cancelled.
        sensor.authenticationFails();
        Host.awaitIdle();
        assertEquals("PlatformInterface._invokeCallback('fp', '{\"success\":false,\"wasIntentionallyCancelled\":false}');", screen.lastScript());

        screen.page.authenticateWithFingerprint("fp");
        Host.awaitIdle();
        // Cancelling from the page reports wasIntentionallyCancelled true.
        screen.page.cancelFingerprintAuthentication();
        assertEquals("PlatformInterface._invokeCallback('fp', '{\"success\":false,\"wasIntentionallyCancelled\":true}');", screen.lastScript());
    }
}
