package com.valdanex.geofence;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's location settings at the time it is made.
 */
public class LocationServiceState {
    public final boolean gpsEnabled;
    public final boolean networkEnabled;
    public final boolean highAccuracyEnabled;

    public LocationServiceState(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        this.networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        this.highAccuracyEnabled = mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }
}
