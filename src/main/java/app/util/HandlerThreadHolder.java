/*
 * Keeps one shared worker HandlerThread, running at maximum priority, and a Handler on its looper,
 * created lazily by getHandler. reset discards all pending work, quits the thread and clears both
 * references. The next getHandler call then starts a new thread whose name carries the next index,
 * for example EngineWorkerThread0, then EngineWorkerThread1 after a reset.
 */
package app.util;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerThreadHolder {
    private static Handler sHandler = null;
    private static HandlerThread sHThread = null;
    private static int sThreadIndex = 0;
    private static Object sLock = new Object();

    public static Handler getHandler() {
        // The unlocked check is a fast path; the checks repeated under sLock stop two callers from
        // each creating a thread.
        if (sHThread == null || sHandler == null) {
            synchronized (sLock) {
                if (sHThread == null) {
                    String name = "EngineWorkerThread" + sThreadIndex;
                    sHThread = new HandlerThread(name);
                    EngineLog.info("EngineWorkerThread", "create " + "EngineWorkerThread" + " = " + name);
                    sHThread.setPriority(Thread.MAX_PRIORITY);
                    sHThread.start();
                    sThreadIndex++;
                }
                if (sHandler == null) {
                    // The thread is started first because getLooper waits until the started thread
                    // has prepared its looper.
                    sHandler = new Handler(sHThread.getLooper());
                    EngineLog.info("EngineWorkerThread", "getHandler-->sHandler = " + sHandler.hashCode());
                }
            }
        }
        return sHandler;
    }

    public static void reset() {
        EngineLog.debug("EngineWorkerThread", "reset");
        synchronized (sLock) {
            if (sHandler != null) {
                EngineLog.info("EngineWorkerThread", "reset-->sHandler = " + sHandler.hashCode());
                // Passing null removes every pending callback and message, so queued work posted
                // before reset never runs.
                sHandler.removeCallbacksAndMessages(null);
                sHandler = null;
            }
            if (sHThread != null) {
                EngineLog.info("EngineWorkerThread", "reset-->sHThread = " + sHThread.hashCode());
                sHThread.quit();
                sHThread = null;
            }
        }
    }
}
