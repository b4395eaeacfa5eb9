/*
 * Sends the two geofence HTTP calls through NxHttp: a PUT that acknowledges a geofence and a POST
 * that reports a transition. Both carry the same three identification headers, read from
 * LocalStorageService. Results go to a Completer whose methods default to no-ops, so callers
 * override only the outcomes they handle. A response with status 300 or higher ends in
 * onFinalError, and a lower status ends in onSuccess. A network error ends in onRetryableError
 * until the caller's retry count reaches its limit, after which it is final.
 */
package com.valdanex.geofence;

import android.content.Context;
import android.util.Log;

import com.valdanex.Constants;
import com.valdanex.http.NxHttp;
import com.valdanex.http.NxHttpRequest;
import com.valdanex.http.NxHttpResult;
import com.valdanex.localstorage.LocalStorageService;

import java.util.HashMap;
import java.util.Map;

public class GeofenceNetwork {
    private final LocalStorageService mPrefs;

    /**
     * GeofenceManager overrides only onRetryableError, to schedule another attempt through the
     * retry worker.
     */
    public static class Completer {
        public void onSuccess() { }
        public void onRetryableError() { }
        public void onFinalError() { }
    }

    public GeofenceNetwork(Context context) {
        mPrefs = new LocalStorageService(context);
    }

    public void acknowledgeGeofence(String url, Completer completer) {
        // A first attempt starts at retry count 0.
        acknowledgeGeofence(url, 0, completer);
    }

    public void acknowledgeGeofence(String url, int retryCount, Completer completer) {
        var request = NxHttp.put(url)
                .setHeaders(getAuthHeaders())
                .onResponse((NxHttpResult result) -> {
                    int status = result.getStatus();
                    Log.d(Constants.APPTAG, "acknowledgeGeofence status: " + status);
                    if (status >= 300) {
                        completer.onFinalError();
                    }
                    else {
                        completer.onSuccess();
                    }
                })
                .onNetworkError(error -> {
                    // For acknowledgements, retry counts 0 to 2 are retryable and 3 or more is
                    // final. The count is only compared here, never increased, so the caller must
                    // pass the next value on each retry.
                    if (retryCount < 3) {
                        Log.d( Constants.APPTAG, "acknowledgeGeofence retry count: " + retryCount);
                        completer.onRetryableError();
                    }
                    else {
                        Log.d( Constants.APPTAG, "acknowledgeGeofence Out of Retries");
                        completer.onFinalError();
                    }
                })
                .build();

        NxHttp.perform(request);
    }

    public void sendTransitionNotification(String url, Completer completer) {
        sendTransitionNotification(url, 0, completer);
    }

    public void sendTransitionNotification(final String url, int retryCount, Completer completer) {
        NxHttpRequest postGeofenceAlert = NxHttp.post(url)
                .setHeaders(getAuthHeaders())
                .onResponse((NxHttpResult result) -> {
                    int status = result.getStatus();
                    Log.d(Constants.APPTAG, "sendTransitionNotification status: " + status);
                    if (status >= 300) {
                        completer.onFinalError();
                    } else {
                        completer.onSuccess();
                    }
                })
                .onNetworkError(error -> {
                    // Transition reports allow more attempts: counts 0 to 9 are retryable and 10
                    // or more is final.
                    if (retryCount < 10) {
                        Log.d(Constants.APPTAG, "sendTransitionNotification retry count: " + retryCount);
                        completer.onRetryableError();
                    } else {
                        Log.d(Constants.APPTAG, "sendTransitionNotification Out of Retries");
                        completer.onFinalError();
                    }
                })
                .build();

        Log.d(Constants.APPTAG, "Geofence transition detected. POSTing to: " + url);
        NxHttp.perform(postGeofenceAlert);
    }

    /**
     * Absent stored values are sent as empty strings; the header is still included.
     */
    private Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-MobileId",getMobileId());
        headers.put("X-ApiKey", getApiKey());
        headers.put("X-AssociatedBrand", getBrandHeader());

        return headers;
    }

    private String getMobileId() {
        return mPrefs.getString("mobile_id", "");
    }

    private String getApiKey() {
        return mPrefs.getString("api_key", "");
    }

    /**
     * Only the two exact stored values checked below pass through unchanged. Any other brand,
     * including an absent one, is sent as the fallback value.
     */
    private String getBrandHeader() {
        String brand = mPrefs.getString("brand", "");
        Log.d(Constants.APPTAG, "brand is: " + brand);
        if(brand.equals("trane")) {
            return "trane";
        }
        if(brand.equals("asair")) {
            return "asair";
        }
        return "valdanex";
    }
}
