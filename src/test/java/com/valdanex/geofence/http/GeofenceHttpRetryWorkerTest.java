/*
 * Checks how failed geofence HTTP calls are retried through WorkManager, run on a synchronous test
 * executor so work executes when the test driver releases it. A transition whose links refuse
 * connections enqueues retry work, found by the worker's class-name tag; the test then releases
 * each work item and waits until it has run and left RUNNING. Order matters: the work items are
 * told apart by filtering out the ones already seen.
 */
package com.valdanex.geofence.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pribetor.Host;
import com.pribetor.LocalServer;
import com.valdanex.geofence.GeofenceManager;
import com.valdanex.geofence.models.SimpleGeofence;
import com.valdanex.geofence.models.SimpleGeofenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHttpRetryWorkerTest {
    private Context context;
    private WorkManager workManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        androidkeystore.AndroidKeyStoreProvider.install();
        // SynchronousExecutor runs released work on the calling thread, so state is settled once
        // the test driver lets it run.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(context);
    }

    private List<WorkInfo> retries() throws Exception {
        // Every retry the worker enqueues carries its class name as tag; this returns all of them,
        // finished ones included.
        return workManager.getWorkInfosByTag(GeofenceHttpRetryWorker.class.getName()).get();
    }

    /** Runs the work once the network is there, until its HTTP call has answered. */
    private WorkInfo.State run(UUID id) throws Exception {
        // Marks the work's constraints met, then waits for at least one attempt that has finished,
        // so a retry shows as ENQUEUED rather than RUNNING.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
        Host.await(() -> {
            try {
                return workManager.getWorkInfoById(id).get().getRunAttemptCount() > 0
                        && workManager.getWorkInfoById(id).get().getState() != WorkInfo.State.RUNNING;
            } catch (Exception e) {
                // Futures throw checked exceptions, which the await condition cannot pass on.
                throw new IllegalStateException(e);
            }
        });
        return workManager.getWorkInfoById(id).get().getState();
    }

    @Test
    public void aNetworkErrorIsRetriedThroughWorkManagerUntilTheServerAnswers() throws Exception {
        String refused = LocalServer.refusedUrl();
        // Enter and exit links both point at a refused address; the acknowledgement link is empty.
        new SimpleGeofenceStore(context).setGeofence(new SimpleGeofence("g1", "Home", "45.0", "-93.0", 100, "", refused, refused));
        // Transition type 1 is Geofence.GEOFENCE_TRANSITION_ENTER, so the post goes to the refused
        // enter link and fails.
        new GeofenceManager(context).handleGeofenceTransitionEvent("g1", 1);
        Host.await(() -> {
            try {
                return !retries().isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        WorkInfo transition = retries().get(0);
        // Still refused on the retried attempt, the work goes back to ENQUEUED for another try.
        assertEquals(WorkInfo.State.ENQUEUED, run(transition.getId()));

        try (LocalServer server = new LocalServer()) {
            GeofenceHttpRetryWorker.retryGeofenceAcknowledgement(server.url("/ack/g1"), context);
            // The only other work item at this point is the acknowledgement retry just enqueued.
            UUID ack = retries().stream().filter(w -> !w.getId().equals(transition.getId())).findFirst().get().getId();
            assertEquals(WorkInfo.State.SUCCEEDED, run(ack));
            LocalServer.Request request = server.next();
            assertEquals("PUT /ack/g1", request.method + " " + request.path);

            // A 500 reply ends the retry as FAILED rather than enqueuing again, though the POST
            // was still sent.
            server.status = 500;
            GeofenceHttpRetryWorker.retryTransitionNotification(server.url("/enter/g1"), context);
            // Filtering on ENQUEUED skips the acknowledgement work, which has already SUCCEEDED.
            UUID post = retries().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED
                    && !w.getId().equals(transition.getId())).findFirst().get().getId();
            assertEquals(WorkInfo.State.FAILED, run(post));
            assertEquals("POST", server.next().method);
        }
    }
}
