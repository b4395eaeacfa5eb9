/*
 * Builds geofence maps in the shape the bridge's setGeofences takes, with links pointing at a test
 * LocalServer, and stores the credentials that geofence requests send as headers.
 */
package com.valdanex.geofence;

import android.content.Context;

import com.facebook.react.bridge.JavaOnlyMap;
import com.pribetor.LocalServer;
import com.valdanex.localstorage.LocalStorageService;

/**
 * Geofences as the JavaScript side sends them, whose links point at a local server, and the
 * credentials their requests carry.
 */
public final class Fences {
    private Fences() {
    }

    /**
     * For id "g1" this gives name "Fence g1", coordinates as strings, radius 100 and links
     * /ack/g1, /enter/g1 and /exit/g1 on the server.
     */
    public static JavaOnlyMap geofence(LocalServer server, String id, double latitude, double longitude) {
        return JavaOnlyMap.of("id", id, "name", "Fence " + id,
                "latitude", Double.toString(latitude), "longitude", Double.toString(longitude), "radius", 100,
                "hrefAcknowledge", server.url("/ack/" + id), "hrefEnter", server.url("/enter/" + id),
                "hrefExit", server.url("/exit/" + id));
    }

    /**
     * GoogleGeofencingTest expects these three values back as the x-mobileid, x-apikey and
     * x-associatedbrand headers.
     */
    public static void storeCredentials(Context context) {
        LocalStorageService storage = new LocalStorageService(context);
        storage.putString("mobile_id", "mobile-1");
        storage.putString("api_key", "key-1");
        storage.putString("brand", "trane");
    }
}
