package com.valdanex.wifi;

/**
 * Receives the named networks of one scan, with the callback name the scan was started for.
 */
public interface OnWifiScanCompleteListener {
    void onEvent(String[] networks, String callbackName);
}
