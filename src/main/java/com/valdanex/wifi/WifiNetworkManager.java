/*
 * Scans for nearby Wi-Fi networks and joins one by SSID and pre-shared key through the platform
 * WifiManager. Each scan registers its own one-shot receiver for scan-result broadcasts. When
 * results arrive, the receiver drops unnamed networks, hands the remaining SSIDs and the scan's
 * callback name to the listener, and then unregisters itself.
 */
package com.valdanex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiNetworkManager {
    private Context context;
    private WifiManager wifiManager;
    private OnWifiScanCompleteListener onWifiScanCompleteListener;

    public WifiNetworkManager(Context context, WifiManager wifiManager) {
        this.context = context;
        this.wifiManager = wifiManager;
    }

    public void setOnWifiScanCompleteListener(OnWifiScanCompleteListener listener) {
        this.onWifiScanCompleteListener = listener;
    }

    public void startScan(String callbackName) {
        // The receiver keeps callbackName so the listener gets back the name passed to this call.
        WifiScanReceiver receiver = new WifiScanReceiver(callbackName);

        // Registering before starting the scan means a result broadcast sent soon after the scan
        // starts is still caught.
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    public void connectToWifiNetwork(String ssid, String password) {
        // need to supply credentials, each in quotes
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // For example, an SSID of Home is stored as the six-character string "Home", quotes
        // included.
        wifiConfiguration.SSID = "\"" + ssid + "\"";
        wifiConfiguration.preSharedKey = "\"" + password + "\"";
        int netId = wifiManager.addNetwork(wifiConfiguration);
        // A rejected configuration leaves the current network as it is.
        if (netId == -1) {
            return;
        }

        wifiManager.disconnect();
        // Passing true also disables the other configured networks, so reconnect joins this one.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    private class WifiScanReceiver extends BroadcastReceiver {
        private String callbackName;

        public WifiScanReceiver(String callbackName) {
            this.callbackName = callbackName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> namedWifiNetworks = getNamedScanResults(wifiManager.getScanResults());
            // The array is sized after filtering, so five results with two unnamed give three
            // SSIDs.
            String[] ssids = new String[namedWifiNetworks.size()];

            for (int i = 0; i < namedWifiNetworks.size(); i++) {
                ssids[i] = namedWifiNetworks.get(i).SSID;
            }

            // With no listener set, the results are discarded, but the receiver still unregisters
            // below.
            if (onWifiScanCompleteListener != null) {
                onWifiScanCompleteListener.onEvent(ssids, callbackName);
            }

            context.unregisterReceiver(this);
        }

        /**
         * Keeps only results whose SSID is neither null nor empty, in scan order.
         */
        private List<ScanResult> getNamedScanResults(List<ScanResult> wifiScanList) {
            List<ScanResult> namedWifiNetworks = new ArrayList<>();

            for (ScanResult result : wifiScanList) {
                if (result.SSID != null && !result.SSID.isEmpty())
                    namedWifiNetworks.add(result);
            }

            return namedWifiNetworks;
        }
    }
}
