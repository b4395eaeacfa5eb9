/*
 * Builds a list of SimpleGeofence objects from a bridge array in which each element is a map with
 * eight fixed keys. Entries are converted in array order. Any exception raised while reading an
 * entry is logged and turns the result into null, so callers must handle null apart from an empty
 * list.
 */
package com.teltedor.homeappnativebridge.util;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.valdanex.geofence.models.SimpleGeofence;

import java.util.ArrayList;

public class ReadableArrayUtil {

    /**
     * Returns an ArrayList<SimpleGeofence> from a ReadableArray, or null if conversion fails.
     */
    public static ArrayList<SimpleGeofence> readableArrayToGeofenceList(ReadableArray readableArray) {
        ArrayList<SimpleGeofence> geofenceList = new ArrayList<>();

        try {
            for (int i = 0; i < readableArray.size(); i++) {
                ReadableMap geofenceMap = readableArray.getMap(i);
                // The field types must match what the caller sends: latitude and longitude are
                // read as strings, and radius is read as an int.
                SimpleGeofence geofence = new SimpleGeofence(
                        geofenceMap.getString("id"),
                        geofenceMap.getString("name"),
                        geofenceMap.getString("latitude"),
                        geofenceMap.getString("longitude"),
                        geofenceMap.getInt("radius"),
                        geofenceMap.getString("hrefAcknowledge"),
                        geofenceMap.getString("hrefEnter"),
                        geofenceMap.getString("hrefExit")
                );

                geofenceList.add(geofence);
            }

            return geofenceList;
        } catch (Exception ex) {
            Log.e("GeofenceListUtil", "Error converting ReadableArray to List<SimpleGeofence>", ex);
            // Entries already converted are dropped, so one bad element fails the whole array.
            geofenceList = null;
        }

        return geofenceList;
    }

}
