package app.core;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.util.EngineLog;
import app.util.ThemeTracker;
import command.VibrationHelper;

/**
 * Queues touch and key input for the render thread and invalidates the attached views.
 */
public abstract class RendererController implements FramerateManager.FramerateListener
{
    private final EngineWidgetRoot root;

    private boolean renderingStopped = true;
    private boolean renderPending;

    private ConcurrentLinkedQueue<MotionEvent> touchEvents;
    private ConcurrentLinkedQueue<Integer> keyCodes;

    public RendererController(FrameRateController frameRateController, EngineWidgetRoot root)
    {
        frameScheduler = frameRateController;
        this.root = root;
    }

    private synchronized MotionEvent pollTouchEvent()
    {
        return touchEvents == null ? null : touchEvents.poll();
    }

    private synchronized int pollKeyCode()
    {
        return keyCodes == null ? null : keyCodes.poll();
    }

    // invalidates all attached views; posted to the root's handler
    private Runnable invalidateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            invalidateViews();
        }
    };

    public void scheduleInvalidate()
    {
        // Removing before posting keeps at most one pending invalidate in the handler queue, so
        // calls made before it runs merge into one redraw.
        root.getHandler().removeCallbacks(invalidateRunnable);
        root.getHandler().post(invalidateRunnable);
    }

    public boolean removeView(StateInvalidator invalidator)
    {
        synchronized (views)
        {
            views.remove(invalidator);
            // True means the last view was just removed, which lets detachView stop the render
            // thread.
            return views.isEmpty();
        }
    }

    public void unregisterController()
    {
        // onHostStopped runs only when the host actually removed this controller, not just when a
        // host exists.
        if (getHost() != null && getHost().removeController(this))
        {
            onHostStopped();
        }
    }

    public void pokeHost()
    {
        if (getHost() != null)
        {
            getHost().signalFrame();
        }
    }

    public void requestRender()
    {
        // The flag is set before waking the host so the woken thread sees the request.
        renderPending = true;
        if (getHost() != null)
        {
            // 唤醒一遍
            getHost().signalFrame();
        }

    }

    public void startRendering()
    {
        // renderingStopped begins true, so the first call resumes the thread. Clearing it makes
        // later calls no-ops until stopRendering sets it again.
        if (renderingStopped)
        {
            synchronized (root)
            {
                renderPending = false;
                root.onResume();
                renderingStopped = false;
            }
            if (getHost() != null)
            {
                // 唤醒 渲染主线程resume
                getHost().resumeThread();
            }
        }
    }

    public void resumeThread()
    {
        EngineLog.debug("BaseRendererController", "resumeThread");
        if (getHost() != null)
        {
            getHost().resumeThread();
        }
    }

    public void setFrameTime(long frameTime)
    {
        synchronized (root)
        {
            renderPending = false;
            if (root != null)
            {
                root.dispatchFrame(frameTime);
            }
        }

    }

    public void syncRender()
    {
        synchronized (root)
        {
            root.layoutScene();
        }
    }

    @Override
    public void onFramerateChanged(float old, float cur)
    {
        // Only a positive new rate requests a frame. A rate of 0 or below is ignored.
        if (cur > 0)
        {
            requestRender();
        }

    }

    // 一个Scene 可以管理多个 view; 每个view 代表了一个界面上的布局

    private ArrayList<StateInvalidator> views = new ArrayList<StateInvalidator>();

    public void addView(StateInvalidator invalidator)
    {
        synchronized (views)
        {
            // Ensure, that we do not add any view already attached to the render queue
            if (!views.contains(invalidator))
            {
                views.add(invalidator);
            }
        }
    }

    public void registerController()
    {
        if (getHost() != null)
        {
            getHost().addController(this);
        }
    }

    public long getNextFrameDelay()
    {
        if (frameScheduler == null)
        {
            // With no scheduler, Long.MAX_VALUE means no frame is ever due.
            return Long.MAX_VALUE;
        }
        return frameScheduler.getNextFrameDelay();
    }

    public boolean detachView(StateInvalidator invalidator)
    {
        if (removeView(invalidator))
        {
            root.stopRenderThread();
            return true;
        }
        // we still need this renderer
        return false;
    }

    public long markFrameStart()
    {
        if (frameScheduler == null)
            return Long.MAX_VALUE;
        return frameScheduler.markFrameStart();
    }

    public abstract RenderThread getHost();


    public EngineWidgetRoot getRoot()
    {
        return root;
    }

    public boolean hasPendingTouch()
    {
        synchronized (this)
        {
            return touchEvents != null && touchEvents.size() > 0;
        }
    }

    public boolean hasPendingKey()
    {
        synchronized (this)
        {
            return keyCodes != null && keyCodes.size() > 0;
        }
    }

    public boolean allViewsIdle()
    {
        synchronized (views)
        {
            for (StateInvalidator item : views)
            {
                if (item.getCurrentState())
                {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isRenderingStopped()
    {
        return renderingStopped;
    }

    public boolean isRenderPending()
    {
        return renderPending;
    }

    public boolean frameRateChanged()
    {
        return frameScheduler == null ? false : frameScheduler.frameRateChanged();
    }

    public boolean isFrameReady()
    {
        return frameScheduler == null ? false : frameScheduler.isFrameReady();
    }

    // 键盘事件转发主线线程
    public void dispatchKeyDown()
    {
        // Key and touch dispatch share the root lock with layout and frame dispatch, so
        // input never interleaves with a frame. Exceptions are logged and reported, not rethrown.
        synchronized (root)
        {
            try
            {
                if (root != null && hasPendingKey())
                {
                    root.updateSceneIndex(pollKeyCode());
                }
            }
            catch (Exception ex)
            {
                String errorMsg = ex.toString();
                EngineLog.error("BaseRendererController", "ocurrs error when onKeyDown :" + errorMsg);
                ThemeTracker.reportError(errorMsg);
            }
        }
    }

    // touch 事件转发主线程
    public void dispatchTouch()
    {
        synchronized (root)
        {
            try
            {
                if (root != null && (hasPendingTouch()))
                {
                    root.onTouchEvent(pollTouchEvent());
                }
            }
            catch (Exception ex)
            {
                String errorMsg = ex.toString();
                EngineLog.error("BaseRendererController", "ocurrs error when onTouch :" + errorMsg);
                ThemeTracker.reportError(errorMsg);
            }
        }
    }


    /**
     * Pause the inner thread
     */
    public void pauseThreadSafely()
    {
        EngineLog.info("BaseRendererController", "pauseThreadsafely");
        if (getHost() != null)
        {
            getHost().pauseSafely();
        }
    }

    public void stopRendering()
    {
        // This acts only when no view reports an active state. It rearms startRendering by setting
        // renderingStopped.
        if (allViewsIdle())
        {
            renderingStopped = true;
            synchronized (root)
            {
                renderPending = false;
                root.pauseAll();
            }
        }
    }

    // draw all the views in the render queue.  有view 要轮询invalidate, 否则 不会绘制
    public void invalidateViews()
    {
        synchronized (views)
        {
            for (StateInvalidator item : views)
            {
                item.postInvalidate();
            }
        }
    }

    public abstract void onHostStopped();

    private float lastY = -1f;
    private float lastX = -1f;

    /**
     * touchEvents is created lazily. Poll and size checks synchronize on this same monitor and
     * treat null as empty.
     */
    public synchronized void enqueueTouchEvent(MotionEvent event)
    {
        if (touchEvents == null)
        {
            touchEvents = new ConcurrentLinkedQueue<MotionEvent>();
        }
        // A move at the same coordinates as the last queued event is dropped. lastX and lastY
        // start at -1, so the first event is queued unless it sits at (-1, -1).
        if (!(event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getX() == lastX && event.getY() == lastY))
        {
            touchEvents.add(event);
            lastX = event.getX();
            lastY = event.getY();
        }
        // At most one event is added per call, so dropping one keeps the queue at five. With five
        // queued, a sixth recycles the oldest and leaves five.
        if (touchEvents.size() > 5)
        {
            touchEvents.poll().recycle();
        }
        if (getHost() != null)
        {
            getHost().signalFrame();
        }
    }

    private final FrameRateController frameScheduler;

    public synchronized void enqueueKeyCode(int keyCode)
    {
        if (keyCodes == null)
        {
            keyCodes = new ConcurrentLinkedQueue<Integer>();
        }

        // Only gamepad keys are queued. Other keys still wake the host.
        if (VibrationHelper.isGamePadKey(keyCode))
        {
            keyCodes.add(keyCode);
        }

        // Only the newest key code is kept. If a second arrives before dispatch, the older one is
        // dropped.
        if (keyCodes.size() > 1)
        {
            keyCodes.poll();
        }
        if (getHost() != null)
        {
            getHost().signalFrame();
        }

    }

    public void markFrameEnd()
    {
        if (frameScheduler != null)
        {
            frameScheduler.markFrameEnd();
        }
    }


}
