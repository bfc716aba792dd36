package app.core;

import app.util.EngineLog;

public class GlobalRendererController extends RendererController {
    /**
     * One render thread is shared by every instance of this class.
     */
    private static RenderThread renderThread2;
    private static Object renderThreadLock;

    static {
        GlobalRendererController.renderThreadLock = new Object();
    }

    public GlobalRendererController(FrameRateController fx, EngineWidgetRoot listener) {
        super(fx, listener);
    }

    @Override
    public RenderThread getHost() {
        if(GlobalRendererController.renderThread2 == null) {
            synchronized(GlobalRendererController.renderThreadLock) {
                // Checked again under the lock so concurrent callers create only one thread.
                if(GlobalRendererController.renderThread2 == null) {
                    GlobalRendererController.renderThread2 = new RenderThread("uiengine_global_thread");
                }

                if(!GlobalRendererController.renderThread2.isAlive()) {
                    try {
                        // A new RenderThread starts paused, so it is resumed at once. Starting a
                        // thread that already ran throws, which is logged, and the same instance
                        // is returned.
                        GlobalRendererController.renderThread2.start();
                        GlobalRendererController.renderThread2.resumeThread();
                    }
                    catch(IllegalThreadStateException e) {
                        EngineLog.error("RendererController", "Fail to start render thread " + e);
                    }
                }
            }
        }

        return GlobalRendererController.renderThread2;
    }

    @Override
    public void onRenderReady() {
        // Clearing the shared reference makes the next getHost create a new thread.
        GlobalRendererController.renderThread2 = null;
    }
}
