/*
 * Wraps ReactActivity permission requests behind a callback. Permissions are first filtered by the
 * device SDK, and a set that is already granted answers true at once. Any other set is requested
 * under a fresh request code, and its callback is kept until onRequestPermissionsResult returns
 * with that code.
 */
package com.valdanex.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class PermissionUtil implements PermissionListener {

  // If core SDK is less than `Object.int` then filter out same represented permission.
  // Example:
  //  SDK == 28 then
  //    when given ["android.permission.A", "android.permission.B"]
  //    when "android.permission.B" in MIN_SDK_PERMISSIONS && int == 29
  //    then requested permissions: [A] (since A is mean for 28 sdk)
  private static final Map<String, Integer> MIN_SDK_PERMISSIONS = new HashMap<>(1);

  static {
    // Below API 29, background location is dropped from every check and request.
    MIN_SDK_PERMISSIONS.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Build.VERSION_CODES.Q);
  }

  private ReactActivity target;
  private final HashMap<Integer, Consumer<Boolean>> callbacks;
  /**
   * Increases by one per request sent, so each pending callback has its own key.
   */
  private int curCode;

  public PermissionUtil(ReactActivity target) {
    this.curCode = 0;
    this.callbacks = new HashMap<>();
    this.target = target;
  }

  public void updateActivity(ReactActivity target) {
    this.target = target;
  }

  public void executeWithPermissions(String[] permissions, Consumer<Boolean> callback)
  {
    permissions = filterPermissionsBySDK(permissions);
    if(hasAllPermissions(permissions)) {
      callback.accept(true);
      return;
    }


    // Stored before requesting so the listener can find it under the code passed to
    // requestPermissions.
    callbacks.put(curCode, callback);
    target.requestPermissions(permissions, curCode, this);
    curCode++;
  }

  @Override
  public boolean onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
    // remove makes each callback fire once; a code with no stored callback is ignored.
    Consumer<Boolean> callback = callbacks.remove(code);
    if(callback == null) return true;

    callback.accept(wasGrantedAllPermissions(grantResults));

    return true;
  }

  /**
   * Uses the given Context instead of the activity, so it works without a PermissionUtil instance.
   */
  public static boolean checkPermissions(Context context, String permissions[]) {
    for (String p : filterPermissionsBySDK(permissions)) {
      if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  private static String[] filterPermissionsBySDK(String[] permissions) {
    List<String> result = new ArrayList<>();
    for (String perm : permissions) {
      Integer minVersion = MIN_SDK_PERMISSIONS.get(perm);
      // With SDK_INT 28, ACCESS_BACKGROUND_LOCATION (minimum 29) is skipped, while permissions
      // without an entry are always kept.
      if (minVersion != null && Build.VERSION.SDK_INT < minVersion) continue;
      result.add(perm);
    }
    return result.toArray(new String[result.size()]);
  }

  private boolean hasAllPermissions(String[]  permissions) {
    for(String permission : permissions) {
      if(ContextCompat.checkSelfPermission(
        target,
        permission
      ) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  private boolean wasGrantedAllPermissions(int[] grantResults) {
    // An empty result array counts as not granted.
    if (grantResults.length == 0) return false;

    for(int grantResult : grantResults) {
      if(grantResult != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
