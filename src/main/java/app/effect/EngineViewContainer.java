/*
 * Root layout for the engine's effect views that copies game-pad key codes into the render
 * controller's queue.
 */
package app.effect;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import app.core.RendererController;
import app.util.EngineLog;

import command.VibrationHelper;

public class EngineViewContainer extends RelativeLayout {
    protected RendererController controller;

    public EngineViewContainer(Context context, RendererController controller) {
        super(context);
        this.controller = controller;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            int keyCode = event.getKeyCode();
            EngineLog.info("EngineViewContainer", "dispatchKeyEvent: " + keyCode);
            if (VibrationHelper.isGamePadKey(keyCode)) {
                // Both press and release events are queued, since the action is not checked; the
                // event still goes on to normal dispatch below.
                controller.enqueueKeyCode(keyCode);
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
