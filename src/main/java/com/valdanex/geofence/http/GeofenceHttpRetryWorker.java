/*
 * Queues and runs background retries of two geofence HTTP calls: sending a transition notification
 * and acknowledging a geofence. The two static entry points pack an action name and a link into
 * WorkManager input data. They enqueue a one-time request that waits for a connected network and
 * backs off exponentially. When WorkManager runs the worker, the constructor reads the two values
 * back and startWork picks the matching GeofenceNetwork call, passing it the attempt count. An
 * HttpCompleter then turns that call's callback into success, retry or failure of the work item.
 */
package com.valdanex.geofence.http;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.valdanex.geofence.GeofenceNetwork;

import java.util.concurrent.TimeUnit;

/**
 * Geofence networking operations are exposed through WorkManager to handle:
 * - Retrying upon error with an exponential backoff strategy.
 * - Abandoning errors after a number of failures.
 * - Only making HTTP calls when the device is connected to a network.
 * - Operations can be retried in the background.
 */
public class GeofenceHttpRetryWorker extends ListenableWorker {

    /**
     * 20000 ms is 20 seconds, the first retry delay; with the exponential policy WorkManager
     * doubles it on each further retry (20 s, 40 s, 80 s and so on), up to its own maximum
     * backoff.
     */
    private static final long INITIAL_BACKOFF_MILLIS = 20000L;
    /**
     * These keys and action values are written by the factory methods and read back in the
     * constructor and the switch in startWork. Work that is already enqueued keeps the old
     * strings, so renaming any of them leaves such work unmatched.
     */
    private static final String ACTION_KEY = "action";
    private static final String ACTION_SEND_TRANSITION_EVENT = "transition";
    private static final String ACTION_ACKNOWLEDGE = "acknowledge";
    private static final String HREF_KEY = "href";

    // Factory methods
    public static void retryTransitionNotification(String href, Context context) {
        // Only the action and the link are stored, because a worker can be rebuilt later from its
        // persisted input data alone.
        Data inputData = new Data.Builder()
                .putString(ACTION_KEY, ACTION_SEND_TRANSITION_EVENT)
                .putString(HREF_KEY, href)
                .build();

        WorkManager
                .getInstance(context)
                .enqueue(buildRetryRequest(inputData));
    }

    /**
     * This builds the same input shape as the transition case; only the action value differs, and
     * that value chooses the branch in startWork.
     */
    public static void retryGeofenceAcknowledgement(String href, Context context) {
        Data inputData = new Data.Builder()
                .putString(ACTION_KEY, ACTION_ACKNOWLEDGE)
                .putString(HREF_KEY, href)
                .build();

        WorkManager
                .getInstance(context)
                .enqueue(buildRetryRequest(inputData));
    }

    /**
     * Both actions share one request shape: run only with a connected network, and retry with
     * exponential backoff whenever the worker returns Result.retry().
     */
    private static WorkRequest buildRetryRequest(Data inputData) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The request has no unique name, so two calls for the same href enqueue two independent
        // work items.
        return new OneTimeWorkRequest.Builder(GeofenceHttpRetryWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, INITIAL_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
                .build();
    }

    // Worker implementation
    private final String href;
    private final String action;
    private final Context appContext;

    /**
     * WorkManager calls this constructor for each run, including each retry. getString yields null
     * for a key that is absent from the input data.
     */
    public GeofenceHttpRetryWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.appContext = appContext;
        this.href = getInputData().getString(HREF_KEY);
        this.action = getInputData().getString(ACTION_KEY);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The returned future completes only when one of the HttpCompleter callbacks calls set on
        // the completer. Until then, WorkManager keeps the work running.
        return CallbackToFutureAdapter.getFuture(completer -> {
            // A new GeofenceNetwork is built for each run attempt; no network object is shared
            // between runs.
            GeofenceNetwork geofenceNetwork = new GeofenceNetwork(appContext);

            switch (action) {
                case ACTION_SEND_TRANSITION_EVENT: {
                    // getRunAttemptCount is 0 on the first run and grows by one with each retry,
                    // so the network call learns how many times this work has already run.
                    geofenceNetwork.sendTransitionNotification(
                            href,
                            getRunAttemptCount(),
                            new HttpCompleter(completer)
                    );
                    break;
                }
                case ACTION_ACKNOWLEDGE: {
                    geofenceNetwork.acknowledgeGeofence(
                            href,
                            getRunAttemptCount(),
                            new HttpCompleter(completer)
                    );
                    break;
                }
                default:
                    Log.e("myValdanexMobile", "Something went horribly wrong. " + action + " " + href);
                    break;
            }
            // The value returned here is used only as a debug label for the future, not as the
            // work result.
            return null;
        });
    }

    // Completer subclass

    /**
     * This class allows us a standard approach to completing HTTP requests and
     * accepting completion callbacks.
     */
    public static class HttpCompleter extends GeofenceNetwork.Completer {
        /**
         * CallbackToFutureAdapter completes the future on the first set; any later set call has no
         * effect.
         */
        private final CallbackToFutureAdapter.Completer<Result> completer;

        public HttpCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
            this.completer = completer;
        }

        @Override
        public void onSuccess() {
            // Success ends this work item; it will not run again.
            completer.set(Result.success());
        }

        @Override
        public void onRetryableError() {
            // Retry makes WorkManager schedule another run after the backoff delay, still waiting
            // for a connected network before it runs.
            completer.set(Result.retry());
        }

        @Override
        public void onFinalError() {
            // Failure ends the work without any further runs.
            completer.set(Result.failure());
        }
    }
}
