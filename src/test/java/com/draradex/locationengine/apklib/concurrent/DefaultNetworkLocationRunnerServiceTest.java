/*
 * Exercises a runner that delays network-location work through alarms, using Robolectric's clock
 * and alarm shadow. Each test schedules named runnables through schedule, which records the second
 * after start at which each one runs. runFor then steps the clock from alarm to alarm, fires each
 * alarm and drains the main looper so the resulting broadcast reaches the runner. The clock only
 * ever moves to fired alarms, so both the recorded seconds and runFor's limit count from the
 * test's start and carry over from one runFor call to the next.
 */
package com.draradex.locationengine.apklib.concurrent;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.location.LocationManager;
import android.os.SystemClock;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnable;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.pribetor.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The engine's classes are instrumented, so that they read Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.draradex.locationengine")
public class DefaultNetworkLocationRunnerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private final List<String> ran = new ArrayList<>();
    /**
     * Read when the test instance is built, before setUp, so it is the zero point for every
     * recorded second and for runFor's limit.
     */
    private final long start = SystemClock.elapsedRealtime();
    private DefaultNetworkLocationRunnerService runner;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        WakeLockDataService wakeLocks = new WakeLockDataService() {
            @Override
            public void requestWakeLock(String tag) {
            }

            @Override
            public void removeWakeLock(String tag) {
            }
        };
        // Wake locks are stubbed with no-ops, so the runner's locking calls have no effect here.
        runner = new DefaultNetworkLocationRunnerService(new LocationEngineContext(new ErrorDataService(), wakeLocks), app, "test.CHECK");
    }

    @After
    public void tearDown() {
        runner.destroy();
    }

    /** Records, in seconds from the start, when the runnable ran. */
    private Object schedule(String name, long delayTime) {
        return runner.scheduleNetworkLocationRunnable(new NetworkLocationRunnable() {
            @Override
            public void run() {
                // Integer division floors to whole seconds, so a run 10,000 ms after start records
                // as name@10.
                ran.add(name + "@" + (SystemClock.elapsedRealtime() - start) / 1000);
            }

            @Override
            public void runOnNetworkLocationData(ModelLocationData networkLocationData) {
                // Both entry points record the same way, whichever one the runner calls.
                run();
            }
        }, delayTime);
    }

    /** Time passes, and each alarm goes off when it is due, for the given seconds. */
    private void runFor(long seconds) {
        long end = start + seconds * 1000;
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = shadowOf(alarms).peekNextScheduledAlarm()) != null && alarm.triggerAtTime <= end) {
            // Moves the clock exactly to the alarm's trigger time; the clamp at zero lets an alarm
            // that is already due fire without a backwards step.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - SystemClock.elapsedRealtime())));
            shadowOf(alarms).fireAlarm(alarm);
            // Runs the delivered broadcast and the runnable before the next peek, so any alarm the
            // runner sets in response is seen by the loop.
            Host.awaitIdle();
        }
    }

    @Test
    public void eachRunnableRunsAfterItsOwnDelayThroughTheAppsOwnBroadcast() {
        // The alarm's pending intent is expected to name the app's own package, so its broadcast
        // is delivered only within the app.
        assertEquals(app.getPackageName(), shadowOf(runner.mPendingIntent).getSavedIntent().getPackage());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        schedule("short", 10000L);
        schedule("long", 120000L);
        // With the network provider enabled, the 120-second runnable is expected at second 100
        // rather than 120, while the short one still runs after its own 10 seconds.
        runFor(200);
        assertEquals("[short@10, long@100]", ran.toString());

        ran.clear();
        schedule("first", 140000L);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Lets the provider change reach the runner before any alarm fires.
        Host.awaitIdle();
        runFor(400);
        assertEquals("[first@205]", ran.toString());
    }

    @Test
    public void anEarlyRunnableKeepsItsAlarmAndCancellingTakesOnlyTheOneGiven() {
        schedule("later", 40000L);
        // The sooner runnable, though scheduled second, must not push back the later one's alarm.
        schedule("sooner", 10000L);
        runFor(60);
        assertEquals("[sooner@10, later@40]", ran.toString());

        ran.clear();
        // The clock now stands at second 40, the last fired alarm, so a 10-second delay lands at
        // 50.
        schedule("kept", 10000L);
        // The handle returned by scheduling identifies the one runnable to cancel; the other keeps
        // its alarm.
        runner.cancel(schedule("cancelled", 5000L));
        runFor(120);
        assertEquals("[kept@50]", ran.toString());
    }
}
