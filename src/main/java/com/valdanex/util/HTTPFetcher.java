package com.valdanex.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTPFetcher is a class that will fetch and deliver the results from an HTTP request.
 */
public class HTTPFetcher {
    /**
     * An exception for when an unsupported method is called.
     */
    public static class UnsupportedMethodError extends Exception {
        UnsupportedMethodError(String msg) {
            super(msg);
        }
    }

    /**
     * error is true only for failures without a network response. Responses with any HTTP status,
     * 4xx and 5xx included, carry error false with their code and body.
     */
    public class HTTPResult {
        private final int mStatusCode;
        private final String mBody;
        private final Exception mError;

        HTTPResult(int statusCode, String body, Exception error) {
            mStatusCode = statusCode;
            mBody = body;
            mError = error;
        }

        /**
         * Create a JSON object out of the encapsulated data.
         *
         * @return A JSON representation of the HTTP response.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject j = new JSONObject();
            if (mError == null) {
                j.put("error", false);
                j.put("code", mStatusCode);
                j.put("body", mBody);
            } else {
                j.put("error", true);
                j.put("errorDescription", mError.getMessage());
            }

            return j;
        }
    }

    /**
     * Matching ignores case, and only GET and POST are accepted. A null method throws
     * NullPointerException rather than UnsupportedMethodError.
     */
    private static int methodConstantForString(String methodStr) throws UnsupportedMethodError {
        String lowerMethod = methodStr.toLowerCase();
        if (lowerMethod.equals("get")) {
            return Request.Method.GET;
        }
        else if (lowerMethod.equals("post")) {
            return Request.Method.POST;
        }
        else {
            throw new UnsupportedMethodError("Unsupported HTTP method: " + methodStr);
        }
    }

    /**
     * A subclass of a volley request. This lets us create a completely generic request that includes headers
     * and a request body.
     */
    private class FetcherRequest extends Request<HTTPResult> {
        private final Response.Listener<HTTPResult> mSuccessListener;
        private final Map<String, String> mHeaders;
        private final String mBody;

        /**
         * A constructor for the FetcherRequest.
         *
         * @param method        The HTTP method to use.
         * @param url           The url to perform the request upon.
         * @param headers       A map of headers to include in the request.
         * @param body          A request body (payload) to be sent in the request.
         * @param listener      The object that will receive the result of the request.
         * @param errorListener The object that will receive the error, if any.
         * @throws UnsupportedMethodError If the method is neither GET nor POST.
         */
        public FetcherRequest(String method, String url, Map<String, String> headers, String body,
                              Response.Listener<HTTPResult> listener, Response.ErrorListener errorListener)
                throws UnsupportedMethodError {
            // The method is resolved while the super arguments are evaluated, so an unsupported
            // method throws before any request exists.
            super(methodConstantForString(method), url, errorListener);

            this.mHeaders = headers;
            this.mBody = body;
            this.mSuccessListener = listener;
        }

        /**
         * Parse the network response.
         *
         * @return The fetcher result from the request.
         */
        @Override
        protected Response<HTTPResult> parseNetworkResponse(NetworkResponse response) {
            // Volley only calls this for responses it treats as successful. Error statuses arrive
            // through the error listener instead.
            String body = parseNetworkResponseBody(response);
            return Response.success(new HTTPResult(response.statusCode, body, null),
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(HTTPResult response) {
            mSuccessListener.onResponse(response);
        }

        /**
         * Get the body to be sent in the request.
         *
         * @return An array of bytes containing the data.
         */
        @Override
        public byte[] getBody() {
            // Always encoded as UTF-8, whatever Content-Type header is given. A null body throws
            // here whenever Volley asks for the payload, as it does for POST.
            return mBody.getBytes(Charsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders() {
            return this.mHeaders;
        }
    }

    /**
     * Attempt to parse the body of the HTTP request from encoded data using the specified (or assumed) charset
     * encoding.
     *
     * @param response The network response received from the server.
     * @return The string representation of the network response.
     */
    private static String parseNetworkResponseBody(NetworkResponse response) {
        String parsed;
        try {
            // The charset is taken from the Content-Type header, falling back to Volley's default
            // when none is given. UTF-8 is used only if the named charset is unsupported.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data, Charsets.UTF_8);
        }

        return parsed;
    }

    /**
     * A function to perform the request. The parameters all follow the definitions specified above in the FetcherRequest constructor.
     */
    public void request(final String method, String url, final Map<String, String> headers, final String body, final PendingResult<HTTPResult> pendingResult)
            throws UnsupportedMethodError {
        // Each call builds its own queue with no cache. Both listeners stop it once the single
        // request completes, so its threads do not outlive the request.
        final RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));

        Request<HTTPResult> httpRequest = new FetcherRequest(method, url, headers, body, new Response.Listener<HTTPResult>() {
            @Override
            public void onResponse(HTTPFetcher.HTTPResult httpResult) {
                queue.stop();
                pendingResult.finishWithResult(httpResult);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                queue.stop();
                NetworkResponse response = volleyError.networkResponse;
                // No network response means the request never got an HTTP reply, such as a timeout
                // or no connection. It is reported as code -1 with an empty body and the error
                // set.
                if (response == null) {
                    pendingResult.finishWithResult(new HTTPResult(-1, "", volleyError));
                } else {
                    String eBody = parseNetworkResponseBody(response);
                    // An HTTP error with a response is delivered as an ordinary result with no
                    // error, so callers must inspect the status code.
                    pendingResult.finishWithResult(new HTTPResult(response.statusCode, eBody, null));
                }
            }
        });

        queue.add(httpRequest);
        queue.start();
    }
}
