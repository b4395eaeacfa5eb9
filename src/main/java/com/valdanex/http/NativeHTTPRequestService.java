/*
 * Sends a GET request through NxHttp and reports every outcome to resultReceiver as a JSON string.
 * On a response, the caller gets the result's toJSON form. For a rejected method, a serialization
 * failure or a network error, the caller gets an object with error true and an errorDescription.
 */
package com.valdanex.http;

import android.util.Log;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;

public class NativeHTTPRequestService {
  public void nativeHTTPRequest(String method, String url, Map<String, String> headers, String body,
                                Consumer<String> resultReceiver) {
    // The check ignores case, so "GET" and "get" both pass; any other method gets one error reply
    // and no request is made.
    if (!method.equalsIgnoreCase("get")) {
      Log.e("myValdanexMobile", "Invalid HTTP method for nativeHTTPRequest: " + method);
      resultReceiver.accept(
              String.format("{\"error\":true,\"errorDescription\":\"%s\"}", "Invalid HTTP method for nativeHTTPRequest: " + method)
      );

      return;
    }

    // resultReceiver runs inside the NxHttp listeners, so the method returns before the result
    // arrives.
    NxHttp.perform(
            NxHttp.get(url).setHeaders(headers).setBody(body).onResponse((result) -> {
              try {
                resultReceiver.accept(result.toJSON().toString());

              } catch (JSONException exception) {
                Log.e("myValdanexMobile", "Failed to serialize result for nativeHTTPRequest");
                String errorDescription = "Failed to serialize result for nativeHTTPRequest";
                resultReceiver.accept(String.format("{\"error\":true,\"errorDescription\":\"%s\"}", errorDescription));
              }
            }).onNetworkError((error) -> {
              Log.e("myValdanexMobile", "Network error in nativeHTTPRequest");
              String errorDescription = "Network error in nativeHTTPRequest";
              resultReceiver.accept(String.format("{\"error\":true,\"errorDescription\":\"%s\"}", errorDescription));
            }).build());
  }
}
