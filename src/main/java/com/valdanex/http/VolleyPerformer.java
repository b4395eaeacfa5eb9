/*
 * Runs an NxHttpRequest on Volley and reports back through the request's listeners. perform builds
 * a dedicated RequestQueue without a cache and adds a VolleyRequest made by from, then starts the
 * queue. Both callbacks wired in from stop that queue first and then dispatch the outcome. A
 * Volley error that still carries a network response goes to responseListener, so HTTP error
 * statuses arrive as an NxHttpResult with their code. Only failures with no response reach
 * errorListener.
 */
package com.valdanex.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.UnsupportedEncodingException;
import java.util.Map;

class VolleyPerformer implements NxHttp.Performer {
  private static class Parser {
      /**
       * Decodes the body with the charset named in Content-Type; Volley's parseCharset defaults to
       * ISO-8859-1. If that charset name is unsupported, the platform default charset is used
       * instead.
       */
      static NxHttpResult parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
          body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
          body = new String(response.data);
        }

        return new NxHttpResult(response.statusCode, body);
      }
  }

  private static class VolleyRequest extends Request<NxHttpResult> {
    public static VolleyRequest from(NxHttpRequest request, Runnable onFinished) {
      int method;
      switch (request.method) {
        case PUT:
          method = Method.PUT;
          break;

        case POST:
          method = Method.POST;
          break;

        case GET:
          method = Method.GET;
          break;

        default:
          method = -1;
          break;
      }

      // getBytes uses the platform default charset; a null body stays null, so getBody sends no
      // body.
      byte[] body = null;
      if (request.body != null) {
        body = request.body.getBytes();
      }

      return new VolleyRequest(method, request.url, request.headers, body,
              result -> {
                // In both callbacks the queue is stopped before the listener runs, so each queue
                // ends after its single delivery.
                onFinished.run();

                if (request.responseListener != null) {
                  request.responseListener.call(result);
                }
              }, error -> {
                onFinished.run();

                // A null networkResponse means no HTTP reply was received, so there is no status
                // or body to report.
                if (error.networkResponse == null) {
                  // Network error.
                  if (request.errorListener != null) {
                    NxHttp.NetworkError networkError = new NxHttp.NetworkError();
                    request.errorListener.call(networkError);
                  }
                  return;
                } else {
                  // An error status such as 404 still reaches responseListener as a normal result
                  // with code 404. If parsing that reply throws, the caller gets a NetworkError
                  // instead.
                  try {
                    NxHttpResult result = Parser.parseNetworkResponse(error.networkResponse);
                    if (request.responseListener != null) {
                      request.responseListener.call(result);
                    }
                  } catch (Exception except) {
                    if (request.errorListener != null) {
                      NxHttp.NetworkError networkError = new NxHttp.NetworkError();
                      request.errorListener.call(networkError);
                    }
                  }
                }
              });
    }

    private static final int TIMEOUT_MS = 20000;
    private static final int MAX_RETRIES = 0;
    /**
     * With a 20000 ms timeout, 0 retries and a backoff multiplier of 1.0, each request is tried
     * exactly once.
     */
    private static final RetryPolicy NO_RETRIES = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, 1.0f);

    private final Response.Listener<NxHttpResult> mSuccessListener;
    private final Map<String, String> mHeaders;
    private final byte[] mBody;

    private VolleyRequest(final int type,
                          final String url,
                          final Map<String, String> headers,
                          final byte[] body,
                          final Response.Listener<NxHttpResult> successListener,
                          final Response.ErrorListener errorListener) {
      super(type, url, errorListener);
      mHeaders = headers;
      mBody = body;
      mSuccessListener = successListener;
      setRetryPolicy(NO_RETRIES);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
      // A null map falls back to Volley's default headers, which are empty.
      return mHeaders == null ? super.getHeaders() : mHeaders;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
      return mBody;
    }

    @Override
    protected Response<NxHttpResult> parseNetworkResponse(NetworkResponse response) {
      // This runs on Volley's network thread; deliverResponse then hands the result to the success
      // listener on the delivery thread.
      return Response.success(Parser.parseNetworkResponse(response),
              HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NxHttpResult response) {
      mSuccessListener.onResponse(response);
    }
  }

  @Override
  public void perform(NxHttpRequest request) {
    // A fresh queue per request, stopped once the request finishes.
    RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
    // queue::stop lets the callbacks shut down this queue's threads once the single request is
    // done.
    queue.add(VolleyRequest.from(request, queue::stop));

    queue.start();
  }
}
