/*
 * Starts requests: get, put and post each return a Builder preset with the method and URL. perform
 * hands the built NxHttpRequest to a new VolleyPerformer through the package-private Performer
 * interface.
 */
package com.valdanex.http;

public class NxHttp {
  public static class NetworkError extends Exception {}

  public interface Listener<T> {
    void call(T data);
  }

  private NxHttp() {

  }

  public static NxHttpRequest.Builder get(String url) {
    return new NxHttpRequest.Builder(NxHttpRequest.Method.GET).setUrl(url);
  }

  public static NxHttpRequest.Builder put(String url) {
    return new NxHttpRequest.Builder(NxHttpRequest.Method.PUT).setUrl(url);
  }

  public static NxHttpRequest.Builder post(String url) {
    return new NxHttpRequest.Builder(NxHttpRequest.Method.POST).setUrl(url);
  }

  public static void perform(NxHttpRequest request) {
    performWith(request, new VolleyPerformer());
  }

  /**
   * Routing through Performer keeps the runner replaceable; perform is the only caller shown and
   * always passes a VolleyPerformer.
   */
  private static void performWith(NxHttpRequest request, Performer performer) {
    performer.perform(request);
  }

  interface Performer {
    void perform(NxHttpRequest request);
  }
}
