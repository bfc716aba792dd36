/*
 * Owns the four effect supports and the keyguard view, stacks their views into one container, and
 * passes lifecycle, touch and screen events on to them. The constructor creates the supports,
 * loadViews lets each read its elements from the XML, createKeyguardView adds the drawn view, and
 * buildView layers whatever exists. Lifecycle calls reach every support in list order before the
 * keyguard view is paused or resumed, and release cleans up the supports and detaches that view.
 */
package app.effect;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import app.core.EngineWidgetRoot;
import app.core.RendererController;
import app.fluids.FluidsEffectSupport;
import app.fluids.FluidsGLView;
import app.graphics.TouchListener;
import app.ui.VideoWidget;
import app.util.EngineUtils;
import app.util.EngineLog;

import com.zennevo.uiengine.keyguard.opengl.render.ParticleHandRender;
import com.zennevo.uiengine.keyguard.opengl.view.KeyguardGLView;

import org.w3c.dom.Element;

import java.util.ArrayList;

import widget.particle.ParticleView;

public class EngineViewManager {
    private Context context;
    private EngineWidgetRoot engine;

    /**
     * Every lifecycle call visits supports in this order: extend, GL, the zooking support, then
     * image, as filled by initSupports.
     */
    private ArrayList<ViewSupport> supports = new ArrayList<>();
    private ExtendViewSupport extendSupport;
    private GLViewSupport glSupport;
    private FluidsEffectSupport imageSupport;
    private ZookingSupport zookingSupport;
    private FuntouchKeyguardView keyguardView;
    private RendererController renderController;
    private ArrayList<TouchListener> touchListeners = new ArrayList<>();
    private EngineViewContainer container;

    public EngineViewManager(Context context, EngineWidgetRoot engine) {
        this.context = context;
        this.engine = engine;
        initSupports();
    }

    private void notifyTouchMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        for (TouchListener listener : touchListeners) {
            listener.onTouchMove(x, y);
        }
    }

    private void notifyTouchDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        for (TouchListener listener : touchListeners) {
            listener.onTouchDown(x, y);
        }
    }

    /**
     * Drags go only to a GL view whose renderer is a ParticleHandRender; with no GL view or
     * another renderer the move is ignored here but still reaches touchListeners.
     */
    private void handleHandDrag(MotionEvent event) {
        KeyguardGLView keyguardGLView = glSupport.getGlView();
        if (keyguardGLView == null) {
            return;
        }

        if (!(keyguardGLView.getRenderer() instanceof ParticleHandRender)) {
            return;
        }

        // Map the touch position to the range [-1, 1], y pointing up
        float x = event.getX() / engine.getScreenWidth() * 2.0F - 1;
        // For example, on a 1080 by 2400 screen a touch at (270, 600) gives x = 270 / 1080 * 2 - 1
        // = -0.5 and y = -(600 / 2400 * 2 - 1) = 0.5.
        float y = -(event.getY() / engine.getScreenHeight() * 2.0F - 1);
        keyguardGLView.getRenderer().handleTouchDrag(x, y);
    }

    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    /**
     * Supports are cleaned up but stay in the list, so later lifecycle calls still reach them; the
     * keyguard view is detached from its controller and dropped, so later screen and visibility
     * calls skip it.
     */
    public void release() {
        for (ViewSupport support : supports) {
            support.cleanUp();
        }

        if (keyguardView != null) {
            EngineLog.info("EngineViewManager", "cleanUp");
            keyguardView.detach();
            keyguardView = null;
        }
    }

    /**
     * If either argument is null, any earlier keyguard view and controller stay in place. The
     * stored controller is also the one buildView hands to the container for game-pad keys; before
     * this call that is null.
     */
    public void createKeyguardView(Context context, RendererController controller) {
        if (context == null || controller == null) {
            EngineLog.error("EngineViewManager", "create KeyguardView fail, null engineContext or null renderController!");
            return;
        }
        renderController = controller;
        keyguardView = new FuntouchKeyguardView(context, renderController, engine);
    }

    /**
     * Returns null when no support or keyguard view produced a view. Children are added back to
     * front, so the video sits lowest and the particle view draws over everything, with the
     * keyguard view just under the GL view.
     */
    public View buildView() {
        // A second call moves the views out of the previous container, since a view has one parent.
        if (container != null) {
            container.removeAllViews();
        }
        container = new EngineViewContainer(context, renderController);
        EngineUtils.forbidNightMode(container);

        VideoWidget videoWidget = extendSupport.getVideo();
        if (videoWidget != null && videoWidget.getVideoView() != null) {
            container.addView(videoWidget.getVideoView());
        }
        // Parallax and multi-layer views are added already GONE; of VR, window and scale parallax,
        // only one is added, chosen in that order.
        TextureView extendView = zookingSupport.hideParallaxView();
        if (extendView != null) {
            container.addView(extendView);
        }
        View multiLayerView = zookingSupport.hideMultiLayerView();
        if (multiLayerView != null) {
            container.addView(multiLayerView);
        }
        ImageView imageView = imageSupport.getImageView();
        if (imageView != null) {
            container.addView(imageView);
        }
        FluidsGLView fluidsEffectView = imageSupport.getGLView();
        if (fluidsEffectView != null) {
            container.addView(fluidsEffectView);
        }

        if (keyguardView != null) {
            container.addView(keyguardView);
        }
        KeyguardGLView keyguardGLView = glSupport.getGlView();
        if (keyguardGLView != null) {
            container.addView(keyguardGLView);
        }
        ParticleView particleView = extendSupport.getParticleView();
        if (particleView != null) {
            container.addView(particleView);
        }

        if (container.getChildCount() > 0) {
            return container;
        }
        return null;
    }

    public ExtendViewSupport getExtendSupport() {
        return extendSupport;
    }

    public FluidsEffectSupport getImageSupport() {
        return imageSupport;
    }

    public FuntouchKeyguardView getKeyguardView() {
        return keyguardView;
    }

    public void dispatchTouchDown(MotionEvent event) {
        notifyTouchDown(event);
    }

    /**
     * The hand-drag renderer is updated before the listeners; touch-down events go to the
     * listeners only.
     */
    public void dispatchTouchMove(MotionEvent event) {
        handleHandDrag(event);
        notifyTouchMove(event);
    }

    /**
     * The constructor already calls this; each further call makes four new supports and appends
     * them, so the earlier ones keep receiving lifecycle calls.
     */
    public void initSupports() {
        extendSupport = new ExtendViewSupport(context, engine);
        glSupport = new GLViewSupport(context, engine);
        zookingSupport = new ZookingSupport(context, engine);
        imageSupport = new FluidsEffectSupport(context, engine);

        supports.add(extendSupport);
        supports.add(glSupport);
        supports.add(zookingSupport);
        supports.add(imageSupport);
    }

    public void loadViews(Element xmlTable) {
        for (ViewSupport support : supports) {
            support.loadViews(xmlTable);
        }
    }

    public void onSleep() {
        for (ViewSupport support : supports) {
            support.onSleep();
        }
    }

    /**
     * Supports hear first, then the keyguard view pauses or resumes. When a video exists, hiding
     * also sets the keyguard view GONE, whose pause is then a no-op, and pauses the video; showing
     * uses show(false) because resume already ran above.
     */
    public void onKeyguardVisibilityChanged(boolean visibility) {
        for (ViewSupport support : supports) {
            support.onVisibilityChanged(visibility);
        }
        if (keyguardView != null) {
            EngineLog.info("EngineViewManager", "onKeyguardVisibilityChanged " + visibility);
            if (visibility) {
                keyguardView.resume();
            } else {
                keyguardView.pause();
            }
        }
        if (extendSupport.getVideo() != null) {
            if (!visibility) {
                if (keyguardView != null) {
                    keyguardView.hide();
                }
                extendSupport.getVideo().pauseVideo();
            } else if (keyguardView != null) {
                keyguardView.show(false);
            }
        }
    }

    public void onPause() {
        for (ViewSupport support : supports) {
            support.onPause();
        }
        if (keyguardView != null) {
            EngineLog.info("EngineViewManager", "onPause");
            keyguardView.pause();
        }
    }

    /**
     * Resting pauses the keyguard view and waking resumes it; in both cases refresh then calls the
     * controller's syncRender.
     */
    public void onRest(boolean resting) {
        for (ViewSupport support : supports) {
            support.onRest(resting);
        }
        if (keyguardView != null) {
            if (resting) {
                keyguardView.pause();
            } else {
                keyguardView.resume();
            }
            keyguardView.refresh();
        }
    }

    public void onResume() {
        for (ViewSupport support : supports) {
            support.onResume();
        }
        if (keyguardView != null) {
            EngineLog.info("EngineViewManager", "onResume");
            keyguardView.resume();
        }
    }

    /**
     * Only the keyguard view is told; supports get no call here. Its screenOff also puts the
     * engine to sleep and destroys the root.
     */
    public void onScreenTurnedOff() {
        if (keyguardView != null) {
            EngineLog.info("EngineViewManager", "onScreenTurnedOff");
            keyguardView.screenOff();
        }
    }

    public void onScreenTurnedOn() {
        if (keyguardView != null) {
            EngineLog.info("EngineViewManager", "onScreenTurnedOn");
            keyguardView.screenOn();
        }
    }

    /**
     * Sets GONE only direct children that are SurfaceView instances; other views keep their
     * visibility. Any exception, including a null container before buildView has run, is logged
     * and swallowed.
     */
    public void preHideKeyguard() {
        try {
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (container.getChildAt(i) instanceof SurfaceView) {
                    container.getChildAt(i).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable("EngineViewManager", "preHideKeyguard", e);
        }
    }

    /**
     * Sets every SurfaceView child VISIBLE, whether preHideKeyguard or a support such as the GL
     * one hid it.
     */
    public void resetPreHide() {
        try {
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (container.getChildAt(i) instanceof SurfaceView) {
                    container.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable("EngineViewManager", "resetPreHide", e);
        }
    }
}
