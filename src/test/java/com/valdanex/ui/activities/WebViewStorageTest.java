/*
 * Robolectric test that calls the page's storage and platform methods through a Screen made from a
 * version string, then checks both the values read back and the JavaScript strings the screen
 * recorded. Each test makes its own Screen.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdanex.localstorage.LocalStorageService;
import com.valdanex.util.DeviceUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RecordingWebView.class, Screen.PlayServices.class}, instrumentedPackages = Screen.PLAY_SERVICES)
public class WebViewStorageTest {
    @Test
    public void storedValuesTellThePageTheyChanged() throws InterruptedException {
        Screen screen = new Screen("120.0.6099.43").ready();

        screen.page.setStoredValue("brand", "valdanex");
        assertEquals("valdanex", screen.page.getStoredValue("brand"));
        // Each write is expected to end with this notification as the most recent recorded script.
        assertEquals("PlatformInterface.triggerLocalSettingsChanged();", screen.lastScript());

        // Emptying the list first makes the count below cover only the next three calls.
        // clearStoredValue, setStoredValue and clearStoredValues are each expected to add one
        // script, giving 3.
        screen.scripts().clear();
        screen.page.clearStoredValue("brand");
        assertNull(screen.page.getStoredValue("brand"));
        screen.page.setStoredValue("a", "1");
        screen.page.clearStoredValues();
        assertNull(screen.page.getStoredValue("a"));
        assertEquals(3, screen.scripts().size());

        // The page's calls come on the web view's own thread.
        String[] read = new String[1];
        Thread page = new Thread(() -> {
            screen.page.setStoredValue("brand", "nest");
            read[0] = screen.page.getStoredValue("brand");
        });
        page.start();
        // Waiting on join makes the thread's write to read[0] visible here before the assertion
        // reads it.
        page.join();
        assertEquals("nest", read[0]);
    }

    @Test
    public void platformAttributesCarryTheDeviceUuidAndAppVersion() {
        Screen screen = new Screen("120.0.6099.43").ready();
        screen.page.setPlatformAttributes();

        // The UUID is read again through a new LocalStorageService on the same activity, and the
        // test expects it to equal the one passed to the page.
        String uuid = DeviceUUID.getUUID(new LocalStorageService(screen.activity));
        assertTrue(screen.scripts().contains("PlatformInterface.setBundleIdentifier('com.gallanor.android');"));
        assertTrue(screen.scripts().contains("PlatformInterface.setDeviceUUID('" + uuid + "');"));
        assertTrue(screen.scripts().contains("PlatformInterface.setAppVersion('5.2.0');"));
    }
}
