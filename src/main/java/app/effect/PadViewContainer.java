/*
 * Holds one keyguard view for landscape and one for portrait, attaches the one that matches the
 * current orientation, and then tells the callback. The setters only store the views;
 * updateForOrientation or a configuration change puts them in the layout.
 */
package app.effect;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import app.util.DeviceUtils;
import app.util.EngineLog;

public class PadViewContainer extends RelativeLayout {
    public interface WidgetViewCallback {
        void onOrientationChanged(boolean landscape);
    }

    /**
     * Optional; when null, orientation changes are not reported.
     */
    private WidgetViewCallback callback;
    private FuntouchKeyguardView landView;
    private FuntouchKeyguardView portraitView;

    public PadViewContainer(Context context) {
        super(context);
    }

    /**
     * Detaches the view from any parent, this one included, before adding it. A repeat call
     * therefore moves it to the top of the child order instead of failing on a view that already
     * has a parent.
     */
    public void addLandView() {
        if (landView != null) {
            ViewParent viewParent = landView.getParent();
            // The parent is cast to ViewGroup, which holds for any view placed inside a layout.
            if (viewParent != null) {
                ((ViewGroup) (landView.getParent())).removeView(landView);
            }
            addView(landView);
        }
    }

    public void addPortraitView() {
        if (portraitView != null) {
            ViewParent viewParent = portraitView.getParent();
            if (viewParent != null) {
                ((ViewGroup) (portraitView.getParent())).removeView(portraitView);
            }
            addView(portraitView);
        }
    }

    /**
     * Adds the matching view but does not remove the other one, unlike onConfigurationChanged.
     */
    public void updateForOrientation() {
        Configuration cfg = getResources().getConfiguration();
        boolean isLandscape = DeviceUtils.isLandscape(cfg);
        EngineLog.info("PadViewContainer", "initView: " + isLandscape);
        if (isLandscape) {
            addLandView();
        } else {
            addPortraitView();
        }
        if (callback != null) {
            callback.onOrientationChanged(isLandscape);
        }
    }

    public void removeLandView() {
        if (landView != null) {
            removeView(landView);
        }
    }

    public void removePortraitView() {
        if (portraitView != null) {
            removeView(portraitView);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean isLandscape = DeviceUtils.isLandscape(newConfig);
        EngineLog.info("PadViewContainer", "onConfigurationChanged: " + isLandscape);
        try {
            if (isLandscape) {
                addLandView();
                removePortraitView();
            } else {
                addPortraitView();
                removeLandView();
            }
        } catch (Exception ex) {
            EngineLog.info("PadViewContainer", "add or remove occur exception: " + ex);
        }
        if (callback != null) {
            callback.onOrientationChanged(isLandscape);
        }
    }

    public void setCallback(WidgetViewCallback callback) {
        this.callback = callback;
    }

    public void setLandView(FuntouchKeyguardView keyguardView) {
        landView = keyguardView;
    }

    public void setPortraitView(FuntouchKeyguardView keyguardView) {
        portraitView = keyguardView;
    }
}
