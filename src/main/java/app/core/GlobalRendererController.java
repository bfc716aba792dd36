/*
 * Gives every instance of this controller one static render thread. getHost creates that thread on
 * first use, starting it and resuming it if it is not running. onHostStopped clears the shared
 * reference, so the next getHost call builds a new thread.
 */
package app.core;

import app.util.EngineLog;

public class GlobalRendererController extends RendererController {
    private static RenderThread sharedThread;
    private static Object renderThreadLock;

    static {
        GlobalRendererController.renderThreadLock = new Object();
    }

    public GlobalRendererController(FrameRateController frameRateController, EngineWidgetRoot root) {
        super(frameRateController, root);
    }

    @Override
    public RenderThread getHost() {
        // Double-checked under renderThreadLock, so concurrent callers create and start at most
        // one thread.
        if(GlobalRendererController.sharedThread == null) {
            synchronized(GlobalRendererController.renderThreadLock) {
                if(GlobalRendererController.sharedThread == null) {
                    GlobalRendererController.sharedThread = new RenderThread("uiengine_global_thread");
                }

                if(!GlobalRendererController.sharedThread.isAlive()) {
                    // A new RenderThread starts paused, so resumeThread is needed to let it
                    // render. start throws IllegalThreadStateException on a thread that was
                    // already started; that exception is logged, and the existing reference is
                    // returned.
                    try {
                        GlobalRendererController.sharedThread.start();
                        GlobalRendererController.sharedThread.resumeThread();
                    }
                    catch(IllegalThreadStateException e) {
                        EngineLog.error("RendererController", "Fail to start render thread " + e);
                    }
                }
            }
        }

        return GlobalRendererController.sharedThread;
    }

    @Override
    public void onHostStopped() {
        // Clearing the reference is all this does; the next getHost call creates and starts a
        // fresh thread.
        GlobalRendererController.sharedThread = null;
    }
}
