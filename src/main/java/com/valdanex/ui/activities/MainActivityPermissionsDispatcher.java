/*
 * Runs MainActivity actions that need runtime permissions. Each WithCheck method either calls the
 * activity directly when the permission is already held or asks the system for it under a request
 * code. The activity must forward the result to onRequestPermissionsResult, which routes by
 * request code to the granted or denied callback. For saving an image, the data is kept in a
 * static pending request until the result arrives and is then cleared.
 */
package com.valdanex.ui.activities;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Wrapper class for the run-time permissions that may be used in the main activity.
 */
final class MainActivityPermissionsDispatcher {
    /**
     * Each permission array pairs with a request code below; the code is how
     * onRequestPermissionsResult tells the two flows apart.
     */
    private static final String[] PERMISSION_SAVEIMAGE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_SAVEIMAGE = 0;

    /**
     * Holds at most one pending save; a second request made before the result arrives replaces the
     * first.
     */
    private static GrantableRequest PENDING_SAVEIMAGE;

    private static final String[] PERMISSION_LOCATIONPERMISSIONGRANTED = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_LOCATIONPERMISSIONGRANTED = 1;

    private MainActivityPermissionsDispatcher() {
    }

    static void saveImageWithCheck(MainActivity target, String base64Data) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
            target.saveImage(base64Data);
        }
        else {
            // The image data is stored so that grant can replay saveImage after the user answers.
            PENDING_SAVEIMAGE = new MainActivityPermissionsDispatcher.SaveImagePermissionRequest(target, base64Data);
            ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
        }
    }

    /**
     * Nothing is stored here, unlike the image flow, because locationPermissionGranted takes no
     * arguments.
     */
    static void locationPermissionGrantedWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED)) {
            target.locationPermissionGranted();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED, REQUEST_LOCATIONPERMISSIONGRANTED);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVEIMAGE:
                // Apps targeting below API 23 receive permissions at install time, so a fresh
                // check decides and grantResults is not consulted.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
                    target.externalStoragePermissionDenied();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        if (PENDING_SAVEIMAGE != null) {
                            PENDING_SAVEIMAGE.grant();
                        }
                    } else {
                        target.externalStoragePermissionDenied();
                    }
                    // Cleared whether granted or denied, so a later result cannot replay an old
                    // save.
                    PENDING_SAVEIMAGE = null;
                }
                break;
            case REQUEST_LOCATIONPERMISSIONGRANTED:
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LOCATIONPERMISSIONGRANTED)) {
                    target.locationPermissionDenied();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.locationPermissionGranted();
                    } else {
                        target.locationPermissionDenied();
                    }
                }
                break;
            // Unknown request codes are ignored.
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending request does not keep a destroyed activity alive;
     * each callback does nothing once the activity has been collected.
     */
    private static final class SaveImagePermissionRequest implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;

        private final String base64Data;

        private SaveImagePermissionRequest(MainActivity target, String base64Data) {
            this.weakTarget = new WeakReference<>(target);
            this.base64Data = base64Data;
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            // proceed re-issues the same system request rather than acting on the stored data.
            ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.externalStoragePermissionDenied();
        }

        @Override
        public void grant() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.saveImage(base64Data);
        }
    }
}
