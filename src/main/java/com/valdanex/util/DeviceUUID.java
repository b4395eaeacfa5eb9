/*
 * Returns a per-install device identifier from local storage, creating and saving a random UUID
 * the first time, when the stored value is missing or is the text "null".
 */
package com.valdanex.util;

import com.valdanex.localstorage.LocalStorageService;

import java.util.UUID;

public class DeviceUUID {
  public static final String DEVICE_UUID_KEY = "device_uuid";

  public static String getUUID(LocalStorageService service) {
    String deviceId = service.getString(DEVICE_UUID_KEY, "null");
    if (deviceId.equals("null")) {
      deviceId = UUID.randomUUID().toString();
      service.putString(DEVICE_UUID_KEY, deviceId);
    }
    return deviceId;
  }
}
