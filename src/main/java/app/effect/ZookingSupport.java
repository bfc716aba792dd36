/*
 * Loads the VR, window parallax, scale parallax and multi-layer views from the theme XML and runs
 * their lifecycle. Each view the manager requests is hidden first. Sleep, loss of visibility and a
 * pause outside rest hide them and release their sensors. The parallax and multi-layer views also
 * get pause and resume through stateListeners, while resume shows only the VR view directly.
 */
package app.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;
import android.view.View;

import app.core.EngineWidgetRoot;
import app.graphics.BitmapDecoder;
import app.util.EngineLog;
import app.util.ThemeTracker;
import app.vr.VrView;

import com.zennevo.uiengine.keyguard.layer.MultiLayerView;
import com.zennevo.uiengine.keyguard.parallax.ScaleParallaxTextureView;
import com.zennevo.uiengine.keyguard.parallax.StateChangeListener;
import com.zennevo.uiengine.keyguard.parallax.WindowParallaxTextureView;
import com.zennevo.uiengine.resourceloader.ThemeHelper;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class ZookingSupport extends BaseViewSupport {
    /**
     * Set by onRest and cleared by onResume. While it is true, onPause does nothing, so views and
     * listeners are left as they are.
     */
    protected boolean resting;
    private VrView vrWidget;
    private ScaleParallaxTextureView scaleParallaxView;
    private WindowParallaxTextureView windowParallaxView;
    private MultiLayerView multiLayerView;
    /**
     * Filled in load order with the window parallax, scale parallax and multi-layer views, each
     * added only if its constructor succeeded.
     */
    private ArrayList<StateChangeListener> stateListeners = new ArrayList<>();

    public ZookingSupport(Context context, EngineWidgetRoot engine) {
        super(context, engine);
    }

    @Override
    public void onRest(boolean resting) {
        this.resting = resting;
        EngineLog.info("ZookingSupport", "onRest :        " + this.resting);
    }

    @Override
    public void onSleep() {
        hideAll();
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
        if (!visibility) {
            hideAll();
        }
    }

    @Override
    public void loadViews(Element xmlTable) {
        // Each loader looks up its own tag and returns quietly when it is absent; a constructor
        // failure is logged and the others still load.
        loadVrView(xmlTable);
        loadWindowParallaxView(xmlTable);
        loadScaleParallaxView(xmlTable);
        loadMultiLayerView(xmlTable);
    }

    @Override
    protected void onElementLoaded(String element) {
        if (element.equals("VR")) {
            ThemeHelper.getInstance().updateLockScreenType("VR");
        }
    }

    public void loadMultiLayerView(Element xmlTable) {
        Element elem = findChildElement(xmlTable, "MultiLayer");
        if (elem == null) {
            return;
        }
        try {
            multiLayerView = new MultiLayerView(context, elem, engine);
            stateListeners.add(multiLayerView);
            // Drags turn its camera (touchType 1 and 2).
            engine.addTouchPositionListener(multiLayerView);
        } catch (Exception ex) {
            EngineLog.error("ZookingSupport", "LoadMultiLayerView fail! " + ex.toString());
        }
    }

    /**
     * Returns at most one view, preferring VR, then window, then scale parallax, and hides it
     * first. The manager adds only that one to its container, so it never places the others in the
     * layout.
     */
    public TextureView hideParallaxView() {
        if (vrWidget != null) {
            vrWidget.setVisibility(View.GONE);
            return vrWidget;
        } else if (windowParallaxView != null) {
            windowParallaxView.setVisibility(View.GONE);
            return windowParallaxView;
        } else if (scaleParallaxView != null) {
            scaleParallaxView.setVisibility(View.GONE);
            return scaleParallaxView;
        }
        return null;
    }

    public View hideMultiLayerView() {
        if (multiLayerView != null) {
            multiLayerView.setVisibility(View.GONE);
            return multiLayerView;
        }
        return null;
    }

    public void hideAll() {
        // Each view is changed only when it is not already GONE, so its sensors are unregistered
        // once each time it was shown.
        if (vrWidget != null && (vrWidget.getVisibility() != View.GONE)) {
            vrWidget.setVisibility(View.GONE);
            vrWidget.unregisterSensors();
        }
        if (windowParallaxView != null && (windowParallaxView.getVisibility() != View.GONE)) {
            windowParallaxView.setVisibility(View.GONE);
            windowParallaxView.unregisterSensor();
        }
        if (scaleParallaxView != null && (scaleParallaxView.getVisibility() != View.GONE)) {
            scaleParallaxView.setVisibility(View.GONE);
            scaleParallaxView.unregisterSensor();
        }
        if (multiLayerView != null && (multiLayerView.getVisibility() != View.GONE)) {
            multiLayerView.setVisibility(View.GONE);
        }
    }

    public void loadScaleParallaxView(Element xmlTable) {
        Element elem = findChildElement(xmlTable, "ScaleParallax");
        if (elem == null) {
            return;
        }
        try {
            scaleParallaxView = new ScaleParallaxTextureView(context, elem, engine);
            stateListeners.add(scaleParallaxView);
        } catch (Exception ex) {
            EngineLog.error("ZookingSupport", "loadScaleParallaxTextureView fail! " + ex.toString());
        }
    }

    public void loadVrView(Element xmlTable) {
        Element elem = findChildElement(xmlTable, "VR");
        if (elem == null) {
            return;
        }
        try {
            // The decoder reads the element's src attribute and asks the engine's resource manager
            // for a bitmap each time the VR view decodes one.
            vrWidget = new VrView(context, elem, new BitmapDecoder() {
                @Override
                public Bitmap decodeBitmap(Element element) {
                    return engine.getResourceManager().generateBitmap(element.getAttribute("src"));
                }
            });
            // VR gets touch positions but is not a state listener; showVrView and hideAll drive it.
            engine.addTouchPositionListener(vrWidget);
        } catch (Exception ex) {
            EngineLog.error("ZookingSupport", "load VR widget fail! " + ex.toString());
        }
    }

    public void loadWindowParallaxView(Element xmlTable) {
        Element elem = findChildElement(xmlTable, "WindowParallax");
        if (elem == null) {
            return;
        }
        try {
            windowParallaxView = new WindowParallaxTextureView(context, elem, engine);
            stateListeners.add(windowParallaxView);
        } catch (Exception ex) {
            EngineLog.error("ZookingSupport", "loadWindowParallaxView fail! " + ex.toString());
        }
    }

    /**
     * Makes VR visible, registers its gyroscope and reports the effect name on every call, even
     * when the view is already showing.
     */
    public void showVrView() {
        if (vrWidget != null) {
            vrWidget.setVisibility(View.VISIBLE);
            vrWidget.registerGyroscope();
            ThemeTracker.reportEffectName("VR");
        }
    }

    @Override
    public void onPause() {
        if (!resting) {
            hideAll();
            for (StateChangeListener listener : stateListeners) {
                listener.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        resting = false;
        showVrView();
        for (StateChangeListener listener : stateListeners) {
            listener.onResume();
        }
    }
}
