/*
 * Requests location permissions through PermissionUtil. It reports the resulting access level to a
 * callback as none, foreground or background, together with whether fine location is granted. Both
 * request methods ignore the grant result that PermissionUtil passes back and re-check each
 * permission instead, so the reported state is what the system holds after the request. The class
 * also reports whether GPS, network location and high-accuracy mode are all on.
 */
package com.valdanex.geofence;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.valdanex.util.PermissionUtil;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class LocationPermissionService {
    final Context context;
    private final PermissionUtil permissionUtil;

    public LocationPermissionService(Context context, PermissionUtil permissionUtil) {
        this.context = context;
        this.permissionUtil = permissionUtil;
    }

    public void requestBackgroundLocationPermission(BiConsumer<String, Boolean> onDone) { // "none", "foreground", "background"

        String[] permissions;

        // API 31 is Android 12 (S). From that version coarse location is requested alongside fine
        // and background; below it only fine and background are requested.
        if (Build.VERSION.SDK_INT < 31) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }

        this.permissionUtil.executeWithPermissions(
                permissions,
                (permissionsGranted) -> evaluateLocationPermissions(onDone)
        );
    }

    public void requestForegroundLocationPermission(BiConsumer<String, Boolean> onDone) { // "none", "foreground", "background"

        String[] permissions;

        // Foreground access asks for fine location, plus coarse from Android 12 on, and never for
        // background.
        if (Build.VERSION.SDK_INT < 31) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        this.permissionUtil.executeWithPermissions(
                permissions,
                (permissionsGranted) -> evaluateLocationPermissions(onDone)
        );
    }

    public void areLocationServicesEnabled(Consumer<Boolean> onDone) {
        var locationServiceState = new LocationServiceState(this.context);

        // True only when all three settings read by LocationServiceState are on; if any one is off
        // the result is false.
        onDone.accept(
            locationServiceState.gpsEnabled &&
            locationServiceState.networkEnabled &&
            locationServiceState.highAccuracyEnabled
        );
    }

    public void getCurrentLocationPermissions(BiConsumer<String, Boolean> onDone) {
        evaluateLocationPermissions(onDone);
    }

    private void evaluateLocationPermissions(BiConsumer<String, Boolean> onDone) {
        boolean hasFineLocation = PermissionUtil.checkPermissions(
                context,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
        );

        boolean hasCoarseLocation = PermissionUtil.checkPermissions(
                context,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}
        );

        boolean hasBackgroundLocation;

        // Before Android 10 (Q) background location is not a separate permission, so fine location
        // stands in for both coarse and background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            hasCoarseLocation = hasFineLocation;
            hasBackgroundLocation = hasFineLocation;
        } else {
            hasBackgroundLocation = PermissionUtil.checkPermissions(
                    context,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}
            );
        }

        // Background takes precedence over foreground. For example, fine and background granted
        // gives (background, true), coarse alone gives (foreground, false), and nothing granted
        // gives (none, false).
        onDone.accept(
                hasBackgroundLocation ? "background" : (hasFineLocation || hasCoarseLocation ? "foreground" : "none"),
                hasFineLocation
        );
    }
}
