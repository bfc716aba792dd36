/*
 * Runs two EngineWidgetRoot instances with the same name and facade, one marked as the landscape
 * pad root and one as the portrait pad root, and places both keyguard views in a PadViewContainer.
 * prepareWidgets applies each root's manifest and starts it. createView then builds the container,
 * so both roots must still be non-null when it is called. Each lifecycle and state method forwards
 * the call to the landscape root first and then the portrait root, and skips any root that has
 * been released or dropped.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.effect.PadViewContainer;
import app.util.EngineLog;

import com.zennevo.uiengine.facade.FtKeyguardFacade;

public class PadRootController implements PadViewContainer.WidgetViewCallback {
    private Context context;
    private EngineWidgetRoot landWidget;
    private EngineWidgetRoot portraitWidget;
    private PadViewContainer padView;

    /**
     * RootDisplay reads these flags. The landscape pad root is laid out in landscape and the
     * portrait pad root in portrait.
     */
    public PadRootController(Context context, String name, FtKeyguardFacade facade) {
        super();
        this.context = context;
        this.landWidget = new EngineWidgetRoot(context, name, facade, true, true);
        // RootDisplay uses these flags to pick the larger size limits for the landscape root. It
        // makes the long screen side the width for the landscape root and the height for the
        // portrait root.
        this.landWidget.setLandscapePad(true);
        this.portraitWidget = new EngineWidgetRoot(context, name, facade, true, false);
        this.portraitWidget.setPortraitPad(true);
    }

    /**
     * Orientation changes reported by the container are ignored; the container swaps the views.
     */
    @Override
    public void onOrientationChanged(boolean landscape) {
    }

    /**
     * Each reference is nulled after release, so a second call does nothing and the forwarding
     * methods skip the released roots.
     */
    public void releaseWidgets() {
        if(this.landWidget != null) {
            this.landWidget.release();
            this.landWidget = null;
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.release();
            this.portraitWidget = null;
        }
    }

    /**
     * Registers this object as the callback, so orientation reports come to onOrientationChanged.
     * updateForOrientation runs only after both views are set, so the container can choose between
     * them.
     */
    public View createView() {
        this.padView = new PadViewContainer(this.context);
        this.padView.setCallback(this);
        this.padView.setLandView(this.landWidget.getKeyguardView());
        this.padView.setPortraitView(this.portraitWidget.getKeyguardView());
        this.padView.updateForOrientation();
        return this.padView;
    }

    public EngineWidgetRoot getLandWidget() {
        return this.landWidget;
    }

    public EngineWidgetRoot getPortraitWidget() {
        return this.portraitWidget;
    }

    /**
     * Stops at the first failure and returns false. The land root is started before the portrait
     * root is checked, so a portrait failure releases the running land root.
     */
    public boolean prepareWidgets() {
        if(this.context == null) {
            EngineLog.error("PadRootController", "return for context null");
            return false;
        }

        if(this.landWidget == null) {
            EngineLog.error("PadRootController", "land widget null");
            return false;
        }

        if(this.portraitWidget == null) {
            EngineLog.error("PadRootController", "portrait widget null");
            return false;
        }

        // A failed landscape manifest drops the landscape reference and leaves the portrait root
        // as it was; nothing has been started yet at this point.
        if(!this.landWidget.applyManifestIfReady()) {
            this.landWidget = null;
            EngineLog.info("PadRootController", "getPadView , null landWiget");
            return false;
        }

        this.landWidget.startWidget();
        if(!this.portraitWidget.applyManifestIfReady()) {
            // Nulling the portrait reference first means releaseWidgets releases only the
            // landscape root; afterwards both references are null and every forwarding method does
            // nothing.
            this.portraitWidget = null;
            this.releaseWidgets();
            EngineLog.info("PadRootController", "getPadView , null portrait Wiget");
            return false;
        }

        this.portraitWidget.startWidget();
        return true;
    }

    /**
     * The saved bundle reaches each root as a keyguard info change.
     */
    public void restoreState(Bundle bundle) {
        if(this.landWidget != null) {
            this.landWidget.onKeyguardInfoChange(bundle);
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.onKeyguardInfoChange(bundle);
        }
    }

    /**
     * The visible flag is passed straight through as the showing argument.
     */
    public void setVisible(boolean visible) {
        if(this.landWidget != null) {
            this.landWidget.onKeyguardVisibilityChanged(visible);
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.onKeyguardVisibilityChanged(visible);
        }
    }

    /**
     * Pause is forwarded as pauseAll to each root.
     */
    public void onPause() {
        if(this.landWidget != null) {
            this.landWidget.pauseAll();
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.pauseAll();
        }
    }

    /**
     * The interactive flag is forwarded as a reset of each root.
     */
    public void setInteractive(boolean interactive) {
        if(this.landWidget != null) {
            this.landWidget.onReset(interactive);
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.onReset(interactive);
        }
    }

    public void onResume() {
        if(this.landWidget != null) {
            this.landWidget.onResume();
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.onResume();
        }
    }

    /**
     * Start maps to screen-turned-on on each root.
     */
    public void onStart() {
        if(this.landWidget != null) {
            this.landWidget.onScreenTurnedOn();
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.onScreenTurnedOn();
        }
    }

    /**
     * Stop maps to screen-turned-off on each root.
     */
    public void onStop() {
        if(this.landWidget != null) {
            this.landWidget.onScreenTurnedOff();
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.onScreenTurnedOff();
        }
    }

    /**
     * Destroy maps to preHideKeyguard on each root; resetPreHide in onDetach is its counterpart.
     */
    public void onDestroy() {
        if(this.landWidget != null) {
            this.landWidget.preHideKeyguard();
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.preHideKeyguard();
        }
    }

    /**
     * Clears the pre-hide state that onDestroy set on each root.
     */
    public void onDetach() {
        if(this.landWidget != null) {
            this.landWidget.resetPreHide();
        }

        if(this.portraitWidget != null) {
            this.portraitWidget.resetPreHide();
        }
    }
}
