/*
 * Checks push-token handling and notifications, with the Play Services availability answer set for
 * each Screen. A token is obtained once and then only repeated, and missing Play Services shows an
 * error dialog and no token. Clearing removes posted notifications, and notification sound is
 * reported as not configurable.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RecordingWebView.class, Screen.PlayServices.class}, instrumentedPackages = Screen.PLAY_SERVICES)
public class WebViewPushTest {
    @Test
    public void obtainsThePushTokenOnceAndKeepsIt() {
        Screen screen = new Screen("120.0.6099.43").ready();
        screen.page.obtainPushNotificationToken();
        String obtained = screen.scripts().get(screen.scripts().size() - 1);
        // The token script comes last, and a local-settings change script has also been run.
        assertTrue(obtained.startsWith("PlatformInterface.triggerNotificationTokenObtained('YOUR_GCM_SENDER_ID:"));
        assertTrue(screen.scripts().contains("PlatformInterface.triggerLocalSettingsChanged();"));

        // Clearing the recorded scripts isolates the second call, which must produce exactly the
        // same token script and nothing else.
        screen.scripts().clear();
        screen.page.obtainPushNotificationToken();
        assertEquals(java.util.List.of(obtained), screen.scripts());
    }

    @Test
    public void withoutPlayServicesShowsTheirErrorDialogAndNoToken() {
        // With SERVICE_INVALID, the activity shows an error dialog as it starts.
        Screen screen = new Screen("120.0.6099.43", ConnectionResult.SERVICE_INVALID).ready();
        assertNotNull(ShadowDialog.getLatestDialog());
        screen.page.obtainPushNotificationToken();
        assertTrue(screen.scripts().stream().noneMatch(s -> s.contains("triggerNotificationTokenObtained")));
    }

    @Test
    public void clearsNotificationsAndTellsSoundIsNotConfigurable() {
        Screen screen = new Screen("120.0.6099.43");
        NotificationManager notifications = screen.activity.getSystemService(NotificationManager.class);
        // Posts notification id 3 on channel "c"; a small icon is needed for the build to be
        // valid.
        notifications.notify(3, new android.app.Notification.Builder(screen.activity, "c")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        screen.page.clearNotifications();
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(screen.page.isNotificationSoundConfigurable());
    }
}
