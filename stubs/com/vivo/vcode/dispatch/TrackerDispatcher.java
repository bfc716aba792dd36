// Stand-in for the tracker SDK's dispatcher (com.vivo.vcode.dispatch.TrackerDispatcher): runs the
// tracker's work off the caller's thread.
package com.vivo.vcode.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posted tasks run one at a time, in posting order, on one daemon thread.
 */
public final class TrackerDispatcher {
    private static final TrackerDispatcher INSTANCE = new TrackerDispatcher();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TrackerDispatcher");
        thread.setDaemon(true);
        return thread;
    });

    private TrackerDispatcher() {
    }

    public static TrackerDispatcher getInstance() {
        return INSTANCE;
    }

    public void post(Runnable task) {
        executor.execute(task);
    }
}
