/*
 * Drives the native bridge module, obtained as React Native would hand it out, against a started
 * MainActivity, recording each promise call through Host.Recorded. The tests cover saving an image
 * to MediaStore with and without storage permission, biometric availability and prompt results,
 * and the keep-awake module's window flag. They also cover the smaller calls: settings intents,
 * methods that reject on Android, badge reset and exit. Results are read from the last recorded
 * call, so each assertion sees the latest resolve or reject.
 */
package com.teltedor.homeappnativebridge;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import com.braritra.keepawake.KCKeepAwakePackage;
import com.braritra.keepawake.NativeKCKeepAwakeSpec;
import com.facebook.react.bridge.JavaOnlyMap;
import com.pribetor.Host;
import com.pribetor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class BridgeDeviceTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HomeAppNativeBridgeModule bridge;
    /**
     * A fresh recorder for each test, since JUnit builds a new instance for each test method.
     */
    private final Host.Recorded result = new Host.Recorded();

    @Before
    public void setUp() {
        controller = Host.startMainActivity();
        activity = controller.get();
        bridge = Host.bridge(activity);
    }

    @Test
    public void savesImagesOnlyWithTheStoragePermission() {
        bridge.saveImage("/9j/4AAQSkZJRg==", result.promise);
        // The denial is delivered through the activity with request code 0, followed by a pause
        // and resume, and the answer is checked after both.
        activity.onRequestPermissionsResult(0, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertEquals("resolve [{\"hasPermission\": false, \"message\": \"Cannot save screenshot without permission to write to device storage.\"}]", result.last());

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        bridge.saveImage("/9j/4AAQSkZJRg==", result.promise);
        // Once permission is granted, the same call resolves before it returns, with no permission
        // round trip.
        assertEquals("resolve [{\"hasPermission\": true, \"message\": \"Screenshot saved to device.\"}]", result.last());
        // The first insert recorded by the content resolver shadow is the saved image.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));

        // Input that is not valid base64 still resolves, with hasPermission true and an error
        // message, rather than rejecting.
        bridge.saveImage("%%% not base64", result.promise);
        assertEquals("resolve [{\"hasPermission\": true, \"message\": \"Something went wrong. Your screenshot may not have been saved.\"}]", result.last());
    }

    @Test
    public void authenticatesWithBiometrics() {
        BiometricManager biometricManager = activity.getSystemService(BiometricManager.class);
        ShadowBiometricManager shadowBiometrics = Shadow.extract(biometricManager);
        // Robolectric's shadow decides what the biometric manager reports, and the bridge's
        // availability answer follows it.
        shadowBiometrics.setCanAuthenticate(false);
        assertEquals(false, bridge.isBiometricAuthAvailable());
        shadowBiometrics.setCanAuthenticate(true);
        assertEquals(true, bridge.isBiometricAuthAvailable());

        JavaOnlyMap options = JavaOnlyMap.of("biometricsPrompt", "Disarm", "biometricsNegativeButton", "Cancel");
        bridge.authenticateWithBiometrics(options, result.promise);
        // The prompt is shown on the main looper, so it must run before the shadow can complete
        // the current session; the second idle delivers the callback that resolves the promise.
        Host.awaitIdle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Host.awaitIdle();
        assertEquals("resolve [{\"success\":true,\"wasIntentionallyCancelled\":false}]", result.last());

        bridge.authenticateWithBiometrics(options, result.promise);
        Host.awaitIdle();
        // Pressing the negative button counts as an intentional cancel, not as a failure.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel");
        Host.awaitIdle();
        assertEquals("resolve [{\"success\":false,\"wasIntentionallyCancelled\":true}]", result.last());

        // Counted before the attempt, so the check below shows that cancelling neither resolves
        // nor rejects the pending promise.
        int calls = result.calls.size();
        bridge.authenticateWithBiometrics(options, result.promise);
        Host.awaitIdle();
        bridge.cancelBiometricAuthentication();
        Host.awaitIdle();
        assertEquals(calls, result.calls.size());
    }

    @Test
    public void keepAwakeHoldsTheScreenOn() {
        // The package's first native module is the keep-awake module.
        NativeKCKeepAwakeSpec keepAwake = (NativeKCKeepAwakeSpec) new KCKeepAwakePackage()
                .createNativeModules(Host.reactContext(activity)).get(0);
        assertEquals("ReactNativeKCKeepAwake", keepAwake.getName());
        keepAwake.activate();
        // activate sets FLAG_KEEP_SCREEN_ON on the activity's window, and deactivate clears it
        // again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        keepAwake.deactivate();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void opensSettingsAndLeavesTheApp() {
        bridge.openAppSettings(result.promise);
        // The intent is read from the activity shadow, which shows it was started from the
        // activity.
        Intent appSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The data URI names the app's package under the package: scheme.
        assertEquals("package:com.gallanor.android", appSettings.getDataString());
        bridge.openGeneralSettings(result.promise);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("[resolve [success], resolve [success]]", result.calls.toString());

        bridge.openAppPermissionSettings(result.promise);
        // These three calls reject with a code starting with NOT_IMPLEMENTED_FOR_ANDROID instead
        // of resolving.
        assertTrue(result.last().startsWith("reject [NOT_IMPLEMENTED_FOR_ANDROID"));
        bridge.createTemporaryFile(JavaOnlyMap.of(), result.promise);
        assertTrue(result.last().startsWith("reject [NOT_IMPLEMENTED_FOR_ANDROID"));
        bridge.removeTemporaryFile(JavaOnlyMap.of(), result.promise);
        assertTrue(result.last().startsWith("reject [NOT_IMPLEMENTED_FOR_ANDROID"));

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_LOW));
        // A notification on a low-importance channel is posted first, so the reset has something
        // to clear.
        notifications.notify(1, new Notification.Builder(activity, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        bridge.resetAppBadge(result.promise);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        bridge.exitApp(result.promise);
        assertTrue(activity.isFinishing());
    }
}
