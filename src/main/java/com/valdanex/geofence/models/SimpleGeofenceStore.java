package com.valdanex.geofence.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the geofences in the app's private storage, one JSON entry per id, so that receivers
 * started in a new process still find them.
 */
public class SimpleGeofenceStore {
    private static final String PREFERENCES_NAME = "simple_geofence_store";
    private final SharedPreferences preferences;

    public SimpleGeofenceStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setGeofence(SimpleGeofence geofence) {
        preferences.edit().putString(geofence.getId(), new Gson().toJson(geofence)).commit();
    }

    /**
     * Returns null when no geofence has this id.
     */
    public SimpleGeofence getGeofence(String id) {
        return SimpleGeofence.fromJson(preferences.getString(id, null));
    }

    public List<SimpleGeofence> getAll() {
        List<SimpleGeofence> geofences = new ArrayList<>();
        for (Object json : preferences.getAll().values()) {
            geofences.add(SimpleGeofence.fromJson((String) json));
        }
        return geofences;
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
