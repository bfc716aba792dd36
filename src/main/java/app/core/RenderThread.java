/*
 * Drives frames for a list of RendererControllers on one thread. The run loop waits on pauseLock
 * while paused. Otherwise, for each controller that has a due frame, a rate change or pending
 * input, it dispatches input, renders and schedules an invalidate. It then waits on frameLock for
 * the next frame delay or a signal. The paused, stopped and frameReady flags are plain fields
 * shared with callers on other threads. The thread starts paused, so resumeThread must follow
 * start before any frame runs.
 */
package app.core;

import app.util.EngineLog;

import java.util.ArrayList;

public class RenderThread extends Thread {
    private ArrayList<RendererController> controllers;
    /**
     * Starts as true so the first waitForFrame does not block.
     */
    private boolean frameReady;
    private Object frameLock;
    private Object pauseLock;
    private boolean paused;
    private boolean stopped;

    public RenderThread(String name) {
        super(name);
        this.frameReady = true;
        this.frameLock = new Object();
        this.pauseLock = new Object();
        this.paused = true;
        this.controllers = new ArrayList<RendererController>();
    }

    // Waits for the given time unless a frame has already been signalled.
    private void waitForFrame(long timeout) {
        // The zero check matters because Object.wait(0) would block until notified. The flag is
        // checked again under the lock to catch a signal that arrives between the two checks.
        // Every exit clears frameReady, so each signal ends only one wait.
        if((!this.frameReady) && timeout > 0) {
            synchronized(this.frameLock) {
                try {
                    if(this.frameReady) {
                        return;
                    }

                    this.frameLock.wait(timeout);
                }
                catch(InterruptedException e) {
                    EngineLog.error("RenderThread", e.toString());
                }
            }
        }

        this.frameReady = false;
    }

    public void addController(RendererController controller) {
        synchronized(this.controllers) {
            if(!this.controllers.contains(controller)) {
                this.controllers.add(controller);
                EngineLog.debug("RenderThread", "addController " + controller);
            }
        }
    }

    public void signalFrame() {
        // Skips the lock when a signal is already pending; notify wakes the one frame wait, if
        // there is one.
        if(this.frameReady) {
            return;
        }
        synchronized(this.frameLock) {
            this.frameReady = true;
            this.frameLock.notify();
        }
    }

    /**
     * Pauses only when every controller reports stopped. The signal wakes a pending frame wait so
     * the loop sees paused.
     */
    public void pauseSafely() {
        EngineLog.info("RenderThread", "pauseSelfSafely " + this.paused);
        // Already paused means there is nothing to do; a running thread stays unpaused if any
        // controller is still rendering.
        if((this.paused)) {
            return;
        }

        boolean allStopped = true;
        for(RendererController currentController : this.controllers) {
            if(!currentController.isRenderingStopped()) {
                EngineLog.info("RenderThread", "pauseSelfSafely " + currentController.getClass().getSimpleName());
                allStopped = false;
            }
        }

        if(!allStopped) {
            return;
        }

        this.signalFrame();
        this.paused = true;
    }

    /**
     * Returns true only when the list ends up empty, and in that case the thread is stopped too.
     * Removing a controller that is not in the list still runs the emptiness check.
     */
    public boolean removeController(RendererController controller) {
        boolean empty = false;
        synchronized(this.controllers) {
            this.controllers.remove(controller);
            EngineLog.debug("RenderThread", "removeController " + controller);
            if(this.controllers.isEmpty()) {
                this.stopThread();
                empty = true;
            }

            return empty;
        }
    }

    public void resumeThread() {
        if(!this.paused) {
            return;
        }

        this.signalFrame();
        // run tests paused inside pauseLock before it waits. Clearing the flag first means the
        // loop either skips the wait or is already waiting when notify arrives, so no wake-up is
        // lost.
        this.paused = false;
        synchronized(this.pauseLock) {
            this.pauseLock.notify();
        }
    }

    /**
     * Sets stopped first. The thread exits when it wakes from the pause wait, or finds no
     * controller, with stopped set.
     */
    public void stopThread() {
        this.stopped = true;
        this.signalFrame();
        this.resumeThread();
    }

    @Override
    public void run() {
        while(true) {
            synchronized(this.pauseLock) {
                if(this.paused) {
                    try {
                        // After any wake-up a stopped thread exits at once; otherwise the loop
                        // goes on, and the paused check further down sends it back here if it is
                        // still paused.
                        this.pauseLock.wait();
                        if(this.stopped) {
                            return;
                        }
                    }
                    catch(InterruptedException e) {
                        EngineLog.error("RenderThread", e.toString());
                    }
                }
            }

            // An empty list ends a stopped thread and puts any other back into the pause wait.
            if(this.controllers.size() <= 0) {
                if(this.stopped) {
                    return;
                }
                this.paused = true;
                continue;
            }

            // Catches a pause set by pauseSafely, or a wake from the pause wait that did not clear
            // paused.
            if(this.paused) {
                continue;
            }

            // The wait time comes from the last controller in the list.
            long nextFrameDelay;
            synchronized(this.controllers) {
                nextFrameDelay = 0L;
                for(RendererController currentController : this.controllers) {
                    long frameTime = currentController.markFrameStart();
                    // Example: delays of 16 then 33 in list order leave 33 as the wait after the
                    // pass.
                    nextFrameDelay = currentController.getNextFrameDelay();
                    boolean rateChanged = currentController.frameRateChanged();
                    boolean frameDue = currentController.isFrameReady();
                    // A controller is serviced when its rate changed, a frame is due, a render is
                    // pending, or it has queued touch or key input.
                    if((rateChanged) || (frameDue) || (currentController.isRenderPending()) || (currentController.hasPendingTouch()) || (currentController.hasPendingKey())) {
                        // Input is dispatched before requestRender so that this frame reflects it.
                        // The frame time taken by markFrameStart before the checks is passed to
                        // setFrameTime after rendering.
                        currentController.dispatchTouch();
                        currentController.dispatchKeyDown();
                        currentController.requestRender();
                        currentController.setFrameTime(frameTime);
                        currentController.markFrameEnd();
                        currentController.scheduleInvalidate();
                    }
                }
            }

            // A pause set during the pass skips the frame wait, so the loop goes straight back to
            // the pause wait.
            if(this.paused) {
                continue;
            }

            // A delay of 0 returns without waiting and only clears frameReady, so the next pass
            // starts at once.
            this.waitForFrame(nextFrameDelay);
        }
    }
}
