/*
 * A focusable view that draws the engine root through the render controller and sends copied touch
 * events to it. The paused flag, true at start, gates rendering: pause and resume act only when
 * the flag changes, stopping or starting the controller's rendering and thread and running a
 * matching command on the root. Hiding the view pauses it, and invalidation is skipped while it is
 * paused or not visible.
 */
package app.effect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import app.core.EngineWidgetRoot;
import app.core.RendererController;
import app.core.StateInvalidator;
import app.util.EngineUtils;
import app.util.EngineLog;

@SuppressLint("ViewConstructor")
public class FuntouchKeyguardView extends View implements StateInvalidator {
    private static final String TAG = "FuntouchKeyguardView";
    /**
     * Starts false, so the first screenOn call resumes rendering.
     */
    public boolean screenOn = false;
    public boolean ignoreTouch = false;
    public boolean paused = true;
    /**
     * Last value passed to requestDisallowInterceptTouchEvent; false until the root first reports
     * an intercept.
     */
    private boolean disallowIntercept;
    protected RendererController renderController;
    private EngineWidgetRoot engine;

    public FuntouchKeyguardView(Context context, RendererController controller, EngineWidgetRoot engine) {
        super(context);
        renderController = controller;
        this.engine = engine;
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (renderController != null) {
            renderController.addView(this);
        }
    }

    /**
     * The controller is unregistered only when it actually detached this view.
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean detach() {
        setOnTouchListener(null);
        boolean detached = renderController.detachView(this);
        if (detached) {
            renderController.unregisterController();
        }
        return detached;
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void pause() {
        EngineLog.info(TAG, "onPause " + paused);
        if (!paused) {
            paused = true;
            renderController.stopRendering();
            renderController.pauseThreadSafely();
            renderController.getRoot().runCommand("pause");
        }
    }

    public void resume() {
        EngineLog.info(TAG, "onResume " + paused);
        if (paused) {
            paused = false;
            renderController.startRendering();
            renderController.resumeThread();
            postInvalidate();
            renderController.getRoot().runCommand("resume");
        }
    }

    /**
     * Shares its lock with screenOn. The root is destroyed before pausing. ignoreTouch
     * drops the rest of the current gesture until the next ACTION_DOWN.
     */
    public void screenOff() {
        synchronized (this) {
            engine.onSleep();
            screenOn = false;
            renderController.getRoot().destroy();
            pause();
            ignoreTouch = true;
        }
    }

    /**
     * A repeat call while screenOn is true does nothing, and resume itself skips the restart if
     * rendering is already running.
     */
    public void screenOn() {
        synchronized (this) {
            if (!screenOn) {
                screenOn = true;
                resume();
            }
        }
    }

    /**
     * show(false) only makes the view visible; rendering stays paused until resume is called.
     */
    public void show(boolean resume) {
        setVisibility(VISIBLE);
        if (resume) {
            resume();
        }
    }

    @Override
    public boolean getCurrentState() {
        return !paused;
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return renderController.getRoot().getScaledHeight();
    }

    @Override
    public int getSuggestedMinimumWidth() {
        return renderController.getRoot().getScaledWidth();
    }

    public void refresh() {
        renderController.syncRender();
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            renderController.getRoot().renderFrame(canvas);
        } catch (Exception ex) {
            EngineLog.error(TAG, "" + ex.toString());
        } catch (OutOfMemoryError e) {
            EngineLog.error(TAG, "" + e.toString());
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        EngineWidgetRoot root = renderController.getRoot();
        double scale = root.getScaleY() * root.getScaleX();
        double viewWidth = (right - left) / scale;
        double viewHeight = (bottom - top) / scale;
        EngineUtils.setDoubleValue("view_width", root.getVariables(), viewWidth);
        EngineUtils.setDoubleValue("view_height", root.getVariables(), viewHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // With no root, false is returned, so the view gets no more events from this gesture.
        if (renderController.getRoot() == null) {
            return false;
        }
        // Events for pointers after the first are refused, so only single-touch input reaches the
        // controller.
        if (event.getActionIndex() > 0) {
            EngineLog.debug(TAG, "onTouchEvent point index > 1, ignore");
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            ignoreTouch = false;
        }
        if (ignoreTouch) {
            EngineLog.error(TAG, "onTouchEvent, ignore action " + action);
        } else {
            boolean intercept = renderController.getRoot().isTouchIntercepted();
            // The parent is asked only when the intercept state changes, not on every event.
            if (disallowIntercept != intercept) {
                getParent().requestDisallowInterceptTouchEvent(intercept);
                disallowIntercept = intercept;
            }
            // A copy is queued because the framework recycles the original event after dispatch.
            renderController.enqueueTouchEvent(MotionEvent.obtain(event));
        }

        // The reset comes after the ignore check, so the UP or CANCEL that ends an ignored gesture
        // is itself dropped.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            ignoreTouch = false;
        }
        return true;
    }

    @Override
    public void postInvalidate() {
        // This also cancels the redraw that resume requests if the view is not VISIBLE at that
        // moment.
        if (this.getVisibility() != VISIBLE || paused) {
            return;
        }
        super.postInvalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Setting VISIBLE does not resume; show(true) or resume must be called for that.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            pause();
        }
    }
}
