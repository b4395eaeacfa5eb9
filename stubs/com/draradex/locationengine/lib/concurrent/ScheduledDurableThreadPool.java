package com.draradex.locationengine.lib.concurrent;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * schedules Runnables on a ScheduledRunnerService; while suspended it cancels what is pending and
 * takes nothing new.
 */
public class ScheduledDurableThreadPool {
    private ScheduledRunnerService runnerService;
    private final List<Object> pending = new ArrayList<>();
    private boolean suspended;

    public ScheduledDurableThreadPool(ScheduledRunnerService runnerService) {
        this.runnerService = runnerService;
    }

    public synchronized void schedule(final Runnable runnable, long delayTime) {
        if (suspended || runnerService == null) {
            return;
        }
        final Object[] token = new Object[1];
        token[0] = runnerService.schedule(() -> {
            synchronized (ScheduledDurableThreadPool.this) {
                pending.remove(token[0]);
            }
            runnable.run();
        }, delayTime);
        if (token[0] != null) {
            pending.add(token[0]);
        }
    }

    public synchronized void suspend() {
        suspended = true;
        if (runnerService != null) {
            for (Object token : pending) {
                runnerService.cancel(token);
            }
        }
        pending.clear();
    }

    public synchronized void resume() {
        suspended = false;
    }

    public synchronized void destroy() {
        suspend();
        if (runnerService != null) {
            runnerService.destroy();
            runnerService = null;
        }
    }
}
