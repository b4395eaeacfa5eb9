/*
 * Holds a response's status code and decoded body. toJSON packs them into the success shape
 * {error: false, code, body} that NativeHTTPRequestService sends to its caller.
 */
package com.valdanex.http;

import org.json.JSONException;
import org.json.JSONObject;

public class NxHttpResult {
  private final int statusCode;
  private final String body;

  NxHttpResult(int statusCode, String body) {
    this.statusCode = statusCode;
    this.body = body;
  }

  public String getBody() {
    return this.body;
  }

  public int getStatus() {
    return this.statusCode;
  }

  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("error", false);
    json.put("code", statusCode);
    // JSONObject.put with a null value removes the key, so a null body leaves "body" out.
    json.put("body", body);

    return json;
  }
}
