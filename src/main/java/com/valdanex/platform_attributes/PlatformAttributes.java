/*
 * Builds a JSON string describing the app and device: the package name, platform, manufacturer,
 * model, OS version forms, a brand-and-model label, a device UUID and the SDK level. The package
 * name comes from the activity set by updateActivity. updateActivity must therefore be called with
 * a non-null activity before getPlatformAttributes.
 */
package com.valdanex.platform_attributes;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.valdanex.localstorage.LocalStorageService;
import com.valdanex.util.DeviceUUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformAttributes {
    private final Context context;

    private FragmentActivity currentActivity;

    public PlatformAttributes(Context context) {
        this.context = context;
    }

    public void updateActivity(FragmentActivity activity) {
        this.currentActivity = activity;
    }

    public String getPlatformAttributes(LocalStorageService storage) throws JSONException {
        JSONObject json = new JSONObject();

        // This throws NullPointerException if updateActivity has not set an activity yet.
        json.put("bundleIdentifier", currentActivity.getPackageName());
        json.put("platformName", "android");
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);

        // Normally the OS version. Like "6.0.1" or "11"
        String version = Build.VERSION.RELEASE;

        json.put("osVersion", version);

        // SDK level formatted as a semantic version
        json.put("parsedOsVersion", Build.VERSION.SDK_INT + ".0.0");

        // Not actually the device name. Like "Google Pixel 2"
        json.put("deviceName", Build.BRAND + " " + Build.MODEL); 

        // The UUID comes from DeviceUUID using the storage passed in.
        json.put("deviceUUID", DeviceUUID.getUUID(storage));
        // The SDK level is also sent as a raw integer, next to the string form in parsedOsVersion.
        json.put("sdkInt", Build.VERSION.SDK_INT);

        return json.toString();
    }
}
