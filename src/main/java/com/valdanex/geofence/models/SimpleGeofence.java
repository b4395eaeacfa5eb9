/*
 * Holds one geofence definition that Gson builds from JSON, usually read from a string map under
 * the "geofence" key. Coordinates are stored as strings and parsed to doubles on each read. A
 * transition code chooses between the enter link and the exit link.
 */
package com.valdanex.geofence.models;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;

import java.util.Map;

public class SimpleGeofence {
    private static final String NOTIFICATION_KEY_GEOFENCE = "geofence";

    /**
     * Gson fills these fields by matching JSON keys to the field names, so renaming a field
     * changes the JSON it accepts.
     */
    private final String id;
    private final String name;
    private final String latitude;
    private final String longitude;
    private final int radius;
    private final String hrefAcknowledge;
    private final String hrefEnter;
    private final String hrefExit;


    public SimpleGeofence(String id, String name, String latitude, String longitude, int radius, String hrefAcknowledge, String hrefEnter, String hrefExit) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.hrefEnter = hrefEnter;
        this.hrefExit = hrefExit;
        this.hrefAcknowledge = hrefAcknowledge;
    }

    /**
     * A null input gives null. Malformed JSON makes Gson throw, and JSON keys with no matching
     * field are ignored.
     */
    public static SimpleGeofence fromJson(String jsonGeofence) {
        if (jsonGeofence == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(jsonGeofence, SimpleGeofence.class);
    }

    public static SimpleGeofence fromData(Map<String, String> data) {
        // A map without the "geofence" key passes null to fromJson, so the result is null.
        return fromJson(data.get(NOTIFICATION_KEY_GEOFENCE));
    }

    public static boolean isValidData(Map<String, String> data) {
        // This checks only that the key is present, not that its value parses as a geofence.
        return data.get(NOTIFICATION_KEY_GEOFENCE) != null;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public double getLatitude() {
        // The string is parsed on every call; for example "52.5" returns 52.5. A non-numeric value
        // throws NumberFormatException, and a null value throws as well.
        return Double.parseDouble(this.latitude);
    }

    public double getLongitude() {
        return Double.parseDouble(this.longitude);
    }

    public int getRadius() {
        return this.radius;
    }

    public String getHrefAcknowledge() {
        return this.hrefAcknowledge;
    }

    private String getHrefEnter() {
        return this.hrefEnter;
    }

    private String getHrefExit() {
        return this.hrefExit;
    }

    /**
     * Every value other than enter, not just exit, picks the exit link.
     */
    public String getTransitionHref(int transition) {
        return transition == Geofence.GEOFENCE_TRANSITION_ENTER ? this.getHrefEnter() : this.getHrefExit();
    }

    public String getCrossingDirection(int transition) {
        // This gives the same split as getTransitionHref: the enter code gives "Entered" and any
        // other code gives "Exited".
        return transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Entered" : "Exited";
    }
}
