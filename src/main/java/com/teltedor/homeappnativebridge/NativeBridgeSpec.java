/*
 * Declares the JavaScript-facing contract of the HomeAppNativeBridge module as abstract React
 * methods. They are grouped as stored values and other utilities, image saving, biometrics,
 * location permissions and settings, geofencing, and app lifecycle. A concrete subclass supplies
 * every body, and this base only fixes the module name that getName returns. Each method except
 * isBiometricAuthAvailable returns void and reports back, if at all, through its trailing Promise
 * argument. isBiometricAuthAvailable is marked blocking synchronous, so JavaScript gets its
 * boolean directly.
 */
package com.teltedor.homeappnativebridge;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string. It equals HomeAppNativeBridgeModule.NAME, which the package uses
   * to match module requests.
   */
  public static final String NAME = "HomeAppNativeBridge";

  public NativeBridgeSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  //
  // General/Other
  //
  @ReactMethod
  public abstract void getAllStoredValues(Promise promise);

  /**
   * Keys and values cross the bridge as plain strings.
   */
  @ReactMethod
  public abstract void getStoredValue(String key, Promise promise);

  @ReactMethod
  public abstract void setStoredValue(String key, String value, Promise promise);

  @ReactMethod
  public abstract void clearStoredValue(String key, Promise promise);

  @ReactMethod
  public abstract void clearStoredValues(Promise promise);

  @ReactMethod
  public abstract void resetAppBadge(Promise promise);

  /**
   * Headers arrive as a ReadableMap, and the implementation rejects the call unless every value
   * converts to a string.
   */
  @ReactMethod
  public abstract void nativeHTTPRequest(String method, String url, ReadableMap headers, String body, Promise promise);

  @ReactMethod
  public abstract void encryptStringFor724OpenAuth(String url, String base64Key, Promise promise);

  @ReactMethod
  public abstract void getPlatformAttributes(Promise promise);

  @ReactMethod
  public abstract void createTemporaryFile(ReadableMap optionsMap, Promise promise);

  @ReactMethod
  public abstract void removeTemporaryFile(ReadableMap optionsMap, Promise promise);

  @ReactMethod
  public abstract void needsPermissionToMigrateLocalSettings(Promise promise);

  @ReactMethod
  public abstract void requestPermissionToMigrateLocalSettings(Promise promise);

  //
  // Save Image
  //
  @ReactMethod
  public abstract void saveImage(String data, Promise promise);

  //
  // Biometrics
  //
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isBiometricAuthAvailable();

  @ReactMethod
  public abstract void authenticateWithBiometrics(ReadableMap options, Promise promise);

  /**
   * The only method with neither a Promise nor a return value, so JavaScript cannot observe its
   * outcome.
   */
  @ReactMethod
  public abstract void cancelBiometricAuthentication();

  //
  // Permissions
  //
  @ReactMethod
  public abstract void requestBackgroundLocationPermission(Promise promise);

  @ReactMethod
  public abstract void requestForegroundLocationPermission(Promise promise);

  @ReactMethod
  public abstract void getCurrentLocationPermissions(Promise promise);

  @ReactMethod
  public abstract void areLocationServicesEnabled(Promise promise);

  @ReactMethod
  public abstract void openAppPermissionSettings(Promise promise);

  @ReactMethod
  public abstract void openAppSettings(Promise promise);

  @ReactMethod
  public abstract void openGeneralSettings(Promise promise);

  //
  // Geofencing
  //
  @ReactMethod
  public abstract void setGeofences(ReadableArray geofences, Promise promise);

  /**
   * Starting and stopping the service are separate from setGeofences, which only hands over the
   * list.
   */
  @ReactMethod
  public abstract void startGeofenceService(Promise promise);

  @ReactMethod
  public abstract void stopGeofenceService(Promise promise);

  @ReactMethod
  public abstract void getGeofenceCrossings(Promise promise);

  // 
  // App lifecycle
  // 
  @ReactMethod
  public abstract void exitApp(Promise promise);
}
