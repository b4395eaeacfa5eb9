package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.valdanex.geofence.receivers.DraradexEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraradexLocationProviderApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The API is a process-wide singleton: each test starts with none running. */
    @Before
    public void stopTheApi() {
        DraradexLocationProviderApi.getInstance(app).destroy();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void addChecksItsParametersAndTheEngineAnswersWhatItMonitors() {
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(app);
        String[] messages = {
            assertThrows(DraradexSdkRuntimeException.class, () -> api.addGeofence(" ", 45, -93, 100, DraradexEventReceiver.class)).getMessage(),
            assertThrows(DraradexSdkRuntimeException.class, () -> api.addGeofence("a", 91, -93, 100, DraradexEventReceiver.class)).getMessage(),
            assertThrows(DraradexSdkRuntimeException.class, () -> api.addGeofence("a", 45, -181, 100, DraradexEventReceiver.class)).getMessage(),
            assertThrows(DraradexSdkRuntimeException.class, () -> api.addGeofence("a", 45, -93, 49, DraradexEventReceiver.class)).getMessage(),
            assertThrows(DraradexSdkRuntimeException.class, () -> api.addGeofence("a", 45, -93, 50, null)).getMessage(),
            assertThrows(DraradexSdkRuntimeException.class, () -> api.addGeofence("a", 45, -93, 50, (Class) String.class)).getMessage()};
        assertEquals("[Missing parameter: id, Invalid parameter: latitude, Invalid parameter: longitude, radius cannot be less than 50m,"
                + " Missing parameter: receiverClass, receiverClass must be a broadcast receiver]", java.util.Arrays.toString(messages));

        List<String> answers = new ArrayList<>();
        DraradexMonitoringGeofenceCallback callback = (id, monitoring) -> answers.add(id + "=" + monitoring);
        api.addGeofence("a", 45, -93, 50, DraradexEventReceiver.class);
        api.addGeofence("b", 46, -94, 80, DraradexEventReceiver.class);
        api.monitoringGeofence("a", callback);
        api.removeGeofence("a");
        api.monitoringGeofence("a", callback);
        api.monitoringGeofence("b", callback);
        api.removeGeofences();
        api.monitoringGeofence("b", callback);
        assertEquals("[a=true, a=false, b=true, b=false]", answers.toString());

        assertFalse(DraradexLocationProviderApi.isStopped());
        assertSame(api, DraradexLocationProviderApi.getInstance(app));
        api.destroy();
        assertTrue(DraradexLocationProviderApi.isStopped());
        api.monitoringGeofence("b", callback);
        assertEquals(4, answers.size());
        assertNotSame(api, DraradexLocationProviderApi.getInstance(app));
    }

    @Test
    public void bootAndPackageUpdateStartTheApiAgainWithItsGeofences() {
        DraradexLocationProviderApi.getInstance(app).addGeofence("kept", 45, -93, 60, DraradexEventReceiver.class);
        DraradexLocationProviderApi.getInstance(app).destroy();
        new DraradexLocationProviderApiBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(DraradexLocationProviderApi.isStopped());
        List<Boolean> monitored = new ArrayList<>();
        DraradexLocationProviderApi.getInstance(app).monitoringGeofence("kept", (id, monitoring) -> monitored.add(monitoring));
        assertEquals(List.of(true), monitored);

        DraradexLocationProviderApi.getInstance(app).destroy();
        new DraradexLocationProviderApiPackageUpdatedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other")));
        assertTrue(DraradexLocationProviderApi.isStopped());
        new DraradexLocationProviderApiPackageUpdatedReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertFalse(DraradexLocationProviderApi.isStopped());
    }

    private static Intent event(String context, String... geofences) {
        Location location = new Location("gps");
        Bundle extras = new Bundle();
        extras.putString("context", context);
        extras.putString("numGeofences", Integer.toString(geofences.length));
        for (int i = 0; i < geofences.length; i++) {
            extras.putString("g_" + i, geofences[i]);
        }
        location.setExtras(extras);
        return new Intent().putExtra("location", location);
    }

    @Test
    public void eventsAreParsedFromTheLocationExtras() throws Exception {
        DraradexGeofenceEvent ingress = DraradexGeofenceEvent.fromIntent(event("ingress", "[\"home\"|\"45.5\"|\"-93.25\"|\"120\"]"));
        assertEquals("home", ingress.getGeofenceId());
        assertEquals(45.5, ingress.getLatitude(), 0);
        assertEquals(-93.25, ingress.getLongitude(), 0);
        assertEquals(120, ingress.getRadius());
        assertTrue(ingress.isIngress());
        assertFalse(ingress.isEgress());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        new java.io.ObjectOutputStream(bytes).writeObject(ingress);
        DraradexGeofenceEvent read = (DraradexGeofenceEvent) new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("home", read.getGeofenceId());
        assertTrue(DraradexGeofenceEvent.fromIntent(event("egress", "[\"home\"|\"45.5\"|\"-93.25\"|\"120\"]")).isEgress());
        assertNull(DraradexGeofenceEvent.fromIntent(event("ingress", "[\"home\"|\"45.5\"|\"-93.25\"]")));
        assertNull(DraradexGeofenceEvent.fromIntent(event("ingress", "[\"home\"|\"45.5\"|-93.25|\"120\"]")));
        assertNull(DraradexGeofenceEvent.fromIntent(new Intent()));

        List<DraradexGeofenceEvent> received = new ArrayList<>();
        BroadcastReceiver receiver = new DraradexGeofenceEventsReceiver() {
            @Override
            protected void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> events) {
                received.addAll(events);
            }
        };
        receiver.onReceive(app, event("egress", "[\"a\"|\"1\"|\"2\"|\"60\"]", "[\"b\"|\"3\"|\"4\"]"));
        assertEquals("a", received.get(0).getGeofenceId());
        assertNull(received.get(1));
        receiver.onReceive(app, event("egress"));
        assertEquals(2, received.size());
    }
}
