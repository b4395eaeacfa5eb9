/*
 * Implements each JavaScript-callable method that NativeBridgeSpec declares, mostly by forwarding
 * the call to a helper service and turning that service's callback into a Promise result. Each
 * service is created lazily by a private getter on first use and then kept in a field for the life
 * of the module, so state such as stored values or geofences lives in those single instances. The
 * getters for the biometrics, permission, platform-attributes and geofence services re-point them
 * at the React context's current activity on every call, because that activity can change while
 * the module lives on. Most results reach JavaScript as JSON-encoded strings or as the strings
 * "success", "true" and "false", not as native maps or booleans.
 */
package com.teltedor.homeappnativebridge;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.valdanex.biometrics.BiometricsService;
import com.valdanex.encrypt_string.EncryptStringFor724Service;
import com.valdanex.geofence.GeofenceManager;
import com.valdanex.geofence.LocationPermissionService;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.http.NativeHTTPRequestService;
import com.valdanex.localstorage.LocalStorageService;
import com.valdanex.platform_attributes.PlatformAttributes;
import com.valdanex.saveimage.SaveImageService;
import com.valdanex.secure_preferences.SecurePreferences;
import com.valdanex.util.PermissionUtil;
import com.teltedor.homeappnativebridge.util.MapUtil;
import com.teltedor.homeappnativebridge.util.ReadableArrayUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAppNativeBridgeModule extends NativeBridgeSpec {
  /**
   * Holds the same value as NativeBridgeSpec.NAME, and HomeAppNativeBridgePackage compares
   * requested module names against this field.
   */
  public static String NAME = "HomeAppNativeBridge";
  /**
   * Rejection code shared by the three methods that have no Android behavior:
   * openAppPermissionSettings, createTemporaryFile and removeTemporaryFile.
   */
  private static final String NOT_IMPLEMENTED_ERROR_CODE = "NOT_IMPLEMENTED_FOR_ANDROID";
  /**
   * Each service field starts null and is filled only by its matching private getter below, so go
   * through the getter rather than reading the field.
   */
  private BiometricsService biometrics = null;
  private LocationPermissionService locationPermissionService = null;
  private PermissionUtil permissionUtil = null;
  private SaveImageService saveImage = null;
  private LocalStorageService storage = null;
  private NativeHTTPRequestService nativeHTTPRequestService = null;
  private EncryptStringFor724Service encryptStringFor724Service = null;
  private PlatformAttributes platformAttributes = null;
  private SecurePreferences prefs = null;
  private GeofenceManager geofenceManager = null;
  /**
   * Kept so the getters can reach the current activity and the package name after construction.
   */
  private final ReactApplicationContext context;

  HomeAppNativeBridgeModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public boolean isBiometricAuthAvailable() {
    // The spec marks this blocking synchronous, so JavaScript receives the boolean directly rather
    // than through a Promise.
    return biometrics().isBiometricAuthAvailable();
  }

  @Override
  public void authenticateWithBiometrics(ReadableMap authOptions, Promise promise) {
    // The prompt and negative-button texts come from the caller's options map and are passed
    // through unchanged.
    String biometricsPrompt = authOptions.getString("biometricsPrompt");
    String biometricsNegativeButton = authOptions.getString("biometricsNegativeButton");
    // The callback resolves the Promise with a JSON string such as
    // {"success":true,"wasIntentionallyCancelled":false}, and this path never rejects.
    biometrics().startAuth(
      ((success, wasIntentionallyCancelled) -> {
        JSONObject res = new JSONObject();
        try {
          res.put("success", success);
          res.put("wasIntentionallyCancelled", wasIntentionallyCancelled);
          promise.resolve(res.toString());
        } catch (JSONException e) {
          Log.e("myValdanexMobile", "Failed to create JSON in authenticateWithBiometrics");
          // The fallback keeps the same two keys as the normal result, so the JavaScript side can
          // parse either one.
          promise.resolve("{\"success\":false, \"wasIntentionallyCancelled\":false}");
        }
      }),
      biometricsPrompt,
      biometricsNegativeButton
    );
  }

  @Override
  public void cancelBiometricAuthentication() {
    // Fire-and-forget, so JavaScript gets no result for this call.
    biometrics().cancelAuth();
  }

  @Override
  public void saveImage(String base64ImageData, Promise promise) {
    // The callback turns the two flags into three outcomes: no permission, saved, or permission
    // granted but not saved. Each outcome resolves a JSON string with hasPermission and message,
    // never a rejection.
    saveImage().saveBase64ImageData(base64ImageData, ((hasPermission, didSave) -> {
      if (!hasPermission) {
        promise.resolve("{\"hasPermission\": false, \"message\": \"Cannot save screenshot without permission to write to device storage.\"}");
        return;
      }

      if (didSave) {
        promise.resolve("{\"hasPermission\": true, \"message\": \"Screenshot saved to device.\"}");
        return;
      }
      promise.resolve("{\"hasPermission\": true, \"message\": \"Something went wrong. Your screenshot may not have been saved.\"}");
    }));
  }

  @Override
  public void requestBackgroundLocationPermission(Promise promise) {
    // Background location became a separate runtime permission at API level 29 (Android 10). Older
    // devices are answered at once with status InvalidPermission, and the service is never asked.
    if (Build.VERSION.SDK_INT < 29)
    {
      promise.resolve("{\"status\":\"InvalidPermission\", \"highPrecision\":false}");
      return;
    }
    // The result is serialized as {"status":..., "highPrecision":...}, where status is whatever
    // value the service reports.
    locationPermissionsService().requestBackgroundLocationPermission(((status, highPrecision) -> {
      JSONObject res = new JSONObject();
      try {
        res.put("status", status);
        res.put("highPrecision", highPrecision);
        promise.resolve(res.toString());
      } catch (JSONException e) {
        Log.e("myValdanexMobile", "Failed to create JSON in requestBackgroundLocationPermission");
        // On a JSON error the caller sees status none, the same fallback the foreground and
        // current-permission methods use.
        promise.resolve("{\"status\":\"none\", \"highPrecision\":false}");
      }
    }));
  }

  @Override
  public void requestForegroundLocationPermission(Promise promise) {
    locationPermissionsService().requestForegroundLocationPermission(((status, highPrecision) -> {
      JSONObject res = new JSONObject();
      try {
        res.put("status", status);
        res.put("highPrecision", highPrecision);
        promise.resolve(res.toString());
      } catch (JSONException e) {
        Log.e("myValdanexMobile", "Failed to create JSON in requestForegroundLocationPermission");
        promise.resolve("{\"status\":\"none\", \"highPrecision\":false}");
      }
    }));
  }

  @Override
  public void getCurrentLocationPermissions(Promise promise) {
    locationPermissionsService().getCurrentLocationPermissions(((status, highPrecision) -> {
      JSONObject res = new JSONObject();
      try {
        res.put("status", status);
        res.put("highPrecision", highPrecision);
        promise.resolve(res.toString());
      } catch (JSONException e) {
        Log.e("myValdanexMobile", "Failed to create JSON in getCurrentLocationPermissions");
        promise.resolve("{\"status\":\"none\", \"highPrecision\":false}");
      }
    }));
  }

  @Override
  public void areLocationServicesEnabled(Promise promise) {
    // The service's answer goes straight to resolve, so JavaScript gets it without any JSON
    // wrapping.
    locationPermissionsService().areLocationServicesEnabled(promise::resolve);
  }

  @Override
  public void setGeofences(ReadableArray geofences, Promise promise) {
    // Converts the JavaScript array into SimpleGeofence objects and hands the whole list to the
    // manager. "success" is resolved as soon as setGeofences returns, and no outcome from the
    // manager is reported back.
    ArrayList<SimpleGeofence> geofenceList = ReadableArrayUtil.readableArrayToGeofenceList(geofences);
    geofenceManager().setGeofences(geofenceList);
    promise.resolve("success");
  }

  @Override
  public void startGeofenceService(Promise promise) {
    geofenceManager().startGeofenceService();
    promise.resolve("success");
  }

  @Override
  public void stopGeofenceService(Promise promise) {
    geofenceManager().stopGeofenceService();
    promise.resolve("success");
  }

  @Override
  public void getGeofenceCrossings(Promise promise) {
    // The manager already produces JSON text, so it is resolved as is.
    promise.resolve(geofenceManager().getGeofenceCrossingsAsJSON());
  }

  @Override
  public void getAllStoredValues(Promise promise) {
    // Each stored entry is copied into one JSON object. An entry that JSONObject refuses is logged
    // and left out while the rest are still returned, so the Promise resolves either way.
    JSONObject result = new JSONObject();
    for (Map.Entry<String, ?> entry : storage().getAll().entrySet()) {
      try {
        result.put(entry.getKey(), entry.getValue());
      } catch (JSONException e) {
        Log.e("myValdanexMobile", "Failed to create JSON in getAllStoredValues");
      }
    }

    promise.resolve(result.toString());
  }

  @Override
  public void getStoredValue(String key, Promise promise) {
    String value;
    // The stored-value methods lock on the single storage instance so their reads and writes do
    // not interleave. A missing key resolves null because null is the default passed to getString.
    synchronized (storage()) {
      value = storage().getString(key, null);
    }
    promise.resolve(value);
  }

  @Override
  public void setStoredValue(String key, String value, Promise promise) {
    synchronized (storage()) {
      storage().putString(key, value);
    }
    promise.resolve("success");
  }

  @Override
  public void clearStoredValue(String key, Promise promise) {
    synchronized (storage()) {
      storage().removeKey(key);
    }
    promise.resolve("success");
  }

  @Override
  public void clearStoredValues(Promise promise) {
    synchronized (storage()) {
      // Removes every stored key under the same lock used for single-key reads and writes.
      storage().clear();
    }
    promise.resolve("success");
  }

  @Override
  public void nativeHTTPRequest(String method, String url, ReadableMap requestHeaders, String requestBody, Promise promise) {
    Map<String, String> parsedRequestHeaders;
    // Every header value must convert to a string. If MapUtil throws for any reason, the call
    // rejects with InvalidArgs and no request is sent.
    try {
      parsedRequestHeaders = MapUtil.readableMapToStringMap(requestHeaders);
    } catch (Exception e) {
      promise.reject("InvalidArgs", "Invalid header values (must be strings)");
      return;
    }
    // The response handed to the service's callback is passed straight to resolve.
    nativeHTTPRequestService().nativeHTTPRequest(method, url, parsedRequestHeaders, requestBody, promise::resolve);
  }

  @Override
  public void encryptStringFor724OpenAuth(String url, String base64AESKey, Promise promise) {
    // Resolves the service's return value as is.
    promise.resolve(encryptStringFor724Service().encryptStringFor724OpenAuth(url, base64AESKey));
  }

  @Override
  public void getPlatformAttributes(Promise promise) {
    // Gets the shared storage instance. Unlike the biometric and location methods, which resolve a
    // fallback string, a JSONException here becomes a JSONError rejection.
    try {
      promise.resolve(platformAttributes().getPlatformAttributes(storage()));
    } catch(JSONException e) {
      Log.e("myValdanexMobile", "Failed to create JSON in getPlatformAttributes");
      promise.reject("JSONError", "Failed to create JSON string");
    }
  }

  @Override
  public void openAppPermissionSettings(Promise promise) {
    promise.reject(NOT_IMPLEMENTED_ERROR_CODE, "openAppPermissionSettings is not implemented for Android");
  }

  @Override
  public void openAppSettings(Promise promise) {
    // The package: URI opens this app's details page in system settings, and
    // FLAG_ACTIVITY_NEW_TASK starts it as its own task.
    Intent intent = new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.context.getCurrentActivity().startActivity(intent);
    promise.resolve("success");
  }

  @Override
  public void openGeneralSettings(Promise promise) {
    Intent intent = new Intent(
        Settings.ACTION_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Resolves "success" once the settings activity has been started, not when the user comes
    // back.
    this.context.getCurrentActivity().startActivity(intent);
    promise.resolve("success");
  }

  @Override
  public void resetAppBadge(Promise promise) {
    // cancelAll removes every notification this app has posted, and that is the whole of the badge
    // reset here.
    NotificationManager notificationManager = (NotificationManager) context.getCurrentActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
    promise.resolve("success");
  }

  @Override
  public void createTemporaryFile(ReadableMap r, Promise promise) {
    promise.reject(NOT_IMPLEMENTED_ERROR_CODE, "createTemporaryFile is not implemented for Android");
  }

  @Override
  public void removeTemporaryFile(ReadableMap r, Promise promise) {
    promise.reject(NOT_IMPLEMENTED_ERROR_CODE, "removeTemporaryFile is not implemented for Android");
  }

  @Override
  public void needsPermissionToMigrateLocalSettings(Promise promise) {
    // Answers with the strings "true" or "false", not booleans, matching what
    // requestPermissionToMigrateLocalSettings resolves.
    if (this.prefs().needsPermissionToMigrate()) {
      promise.resolve("true");
    } else {
      promise.resolve("false");
    }
  }

  @Override 
  public void requestPermissionToMigrateLocalSettings(Promise promise) {
    // Migration needs READ_PHONE_STATE. prefs().migrate() runs only once that permission is
    // granted, and a refusal resolves "false" without touching the settings.
    this.permissionUtil().executeWithPermissions(
      new String[]{ Manifest.permission.READ_PHONE_STATE },
      (granted -> {
        if (granted) {
          this.prefs().migrate();
          promise.resolve("true");
        } else {
          promise.resolve("false");
        }
      })
    );
  }

  @Override
  public void exitApp(Promise promise) {
    this.context.getCurrentActivity().finish();
  }

  //
  // Helper methods
  //
  private LocalStorageService storage() {
    // Created once with the application context and never re-pointed at an activity. The five
    // stored-value methods and getPlatformAttributes all share this instance.
    if (storage == null) {
      storage = new LocalStorageService(this.context);
    }

    return storage;
  }

  /**
   * Re-points the biometrics service at the current activity on every call, so a prompt attaches
   * to the activity in front now rather than the one current at creation. The cast requires that
   * activity to be a FragmentActivity.
   */
  private BiometricsService biometrics()
  {
    if (biometrics == null) {
      biometrics = new BiometricsService();
    }
    // always refresh the current activity
    biometrics.updateActivity((FragmentActivity) this.context.getCurrentActivity());

    return biometrics;
  }

  /**
   * The location service is built once around the shared PermissionUtil, so later activity
   * refreshes of that object reach it as well.
   */
  private LocationPermissionService locationPermissionsService()
  {
    // Points the shared permissionUtil at the current activity.
    permissionUtil();
    if (locationPermissionService != null) {
      return locationPermissionService;
    }
    locationPermissionService = new LocationPermissionService(
      this.context,
      permissionUtil()
    );
    return locationPermissionService;
  }

  /**
   * One PermissionUtil is shared by the location, save-image and migration paths. It is built with
   * the current activity and re-pointed at it on every call, and both casts require that activity
   * to be a ReactActivity.
   */
  private PermissionUtil permissionUtil()
  {
    if (permissionUtil == null) {
      this.permissionUtil = new PermissionUtil(((ReactActivity) this.context.getCurrentActivity()));
    }
    permissionUtil.updateActivity((ReactActivity) this.context.getCurrentActivity());
    return permissionUtil;
  }

  /**
   * Built once from the application context, with no activity refresh.
   */
  private SecurePreferences prefs()
  {
    if (this.prefs == null) {
      this.prefs = new SecurePreferences(this.context);
    }

    return this.prefs;
  }

  /**
   * Like the location service, it keeps the shared PermissionUtil it was built with.
   */
  private SaveImageService saveImage()
  {
    // Points the shared permissionUtil at the current activity.
    permissionUtil();
    if (saveImage == null ) {
      saveImage = new SaveImageService(this.context, permissionUtil());
    }

    return saveImage;
  }

  /**
   * Created once with no arguments and never given an activity.
   */
  private NativeHTTPRequestService nativeHTTPRequestService()
  {
    if (nativeHTTPRequestService == null) {
      nativeHTTPRequestService = new NativeHTTPRequestService();
    }
    return nativeHTTPRequestService;
  }

  /**
   * Created once with no arguments and never given an activity.
   */
  private EncryptStringFor724Service encryptStringFor724Service()
  {
    if (encryptStringFor724Service == null) {
      encryptStringFor724Service = new EncryptStringFor724Service();
    }
    return encryptStringFor724Service;
  }

  /**
   * Built with the application context, but also handed the current activity, cast to
   * FragmentActivity, on every call.
   */
  private PlatformAttributes platformAttributes()
  {
    if (platformAttributes == null) {
      platformAttributes = new PlatformAttributes(this.context);
    }
    platformAttributes.updateActivity((FragmentActivity) this.context.getCurrentActivity());
    return platformAttributes;
  }

  /**
   * Constructed with the activity that is current at first use and updated to the current one on
   * each later call. The single manager therefore keeps the geofence list it was given across
   * activity changes.
   */
  private GeofenceManager geofenceManager()
  {
    if (geofenceManager == null) {
      geofenceManager = new GeofenceManager((ReactActivity) this.context.getCurrentActivity());
    }
    geofenceManager.updateActivity((ReactActivity) this.context.getCurrentActivity());
    return geofenceManager;
  }
}
