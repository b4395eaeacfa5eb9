package com.valdanex.geofence.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every geofence crossing, oldest first, as one JSON list in the app's private storage.
 */
public class GeofenceCrossingStore {
    private static final String PREFERENCES_NAME = "geofence_crossing_store";
    private static final String KEY_CROSSINGS = "crossings";
    private final SharedPreferences preferences;

    public GeofenceCrossingStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void addCrossing(int transitionType, SimpleGeofence geofence) {
        List<GeofenceCrossing> crossings = getAll();
        crossings.add(new GeofenceCrossing(geofence.getId(), geofence.getName(),
                geofence.getCrossingDirection(transitionType), System.currentTimeMillis()));
        preferences.edit().putString(KEY_CROSSINGS, new Gson().toJson(crossings)).commit();
    }

    public List<GeofenceCrossing> getAll() {
        String json = preferences.getString(KEY_CROSSINGS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<List<GeofenceCrossing>>(){}.getType());
    }

    public static class GeofenceCrossing {
        private final String geofenceId;
        private final String geofenceName;
        private final String direction;
        private final long timestamp;

        GeofenceCrossing(String geofenceId, String geofenceName, String direction, long timestamp) {
            this.geofenceId = geofenceId;
            this.geofenceName = geofenceName;
            this.direction = direction;
            this.timestamp = timestamp;
        }
    }
}
