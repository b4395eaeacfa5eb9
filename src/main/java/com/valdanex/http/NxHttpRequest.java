/*
 * Describes one HTTP request through final fields, filled by the nested Builder. NxHttp fixes the
 * method when it creates the Builder. The setters may be called in any order and each returns the
 * Builder for chaining. build checks the URL and copies the values into a new request, and
 * VolleyPerformer in the same package reads them directly.
 */
package com.valdanex.http;

import android.text.TextUtils;

import java.util.Map;

public class NxHttpRequest {
  enum Method {
    GET, PUT, POST
  }

  /**
   * These fields are package-private so VolleyPerformer can read them without getters.
   */
  final Method method;
  final String url;
  /**
   * Headers may be null, in which case the performer falls back to Volley's default headers.
   */
  final Map<String, String> headers;
  final String body;
  /**
   * Either listener may be null; the performer checks for null before calling.
   */
  final NxHttp.Listener<NxHttpResult> responseListener;
  final NxHttp.Listener<NxHttp.NetworkError> errorListener;

  private NxHttpRequest(final Method method,
                        final String url,
                        final Map<String, String> headers,
                        final String body,
                        final NxHttp.Listener<NxHttpResult> responseListener,
                        final NxHttp.Listener<NxHttp.NetworkError> errorListener) {
    this.method = method;
    this.url = url;
    this.headers = headers;
    this.body = body;
    this.responseListener = responseListener;
    this.errorListener = errorListener;
  }

  public static class Builder {
    private final Method builderMethod;
    private String builderUrl;
    private Map<String, String> builderHeaders;
    private String builderBody;
    private NxHttp.Listener<NxHttpResult> builderResponseListener;
    private NxHttp.Listener<NxHttp.NetworkError> builderErrorListener;


    /**
     * This constructor is package-private, so code outside the package gets a Builder only through
     * NxHttp.get, put or post.
     */
    Builder(final Method method) {
      this.builderMethod = method;
    }

    public Builder setUrl(final String url) {
      this.builderUrl = url;
      return this;
    }

    public Builder setHeaders(final Map<String, String> headers) {
      this.builderHeaders = headers;
      return this;
    }

    public Builder setBody(final String body) {
      this.builderBody = body;
      return this;
    }

    public Builder onResponse(final NxHttp.Listener<NxHttpResult> listener) {
      this.builderResponseListener = listener;
      return this;
    }

    public Builder onNetworkError(final NxHttp.Listener<NxHttp.NetworkError> listener) {
      this.builderErrorListener = listener;
      return this;
    }

    public NxHttpRequest build() {
      // URL is the only required field.

      if (TextUtils.isEmpty(builderUrl)) {
        // TextUtils.isEmpty treats null and "" alike, so a Builder whose setUrl was never called
        // fails here.
        throw new IllegalArgumentException("Url must be set and non-empty.");
      }

      // The headers map is stored by reference, so later changes to the caller's map show up in
      // the request.
      return new NxHttpRequest(builderMethod, builderUrl, builderHeaders,
              builderBody, builderResponseListener, builderErrorListener);
    }
  }
}
