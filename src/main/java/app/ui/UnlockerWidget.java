package app.ui;

import android.view.MotionEvent;

import app.core.EngineWidgetRoot;
import app.expr.Expression;

import org.w3c.dom.Element;

/**
 * &lt;Unlocker&gt;: a Slider whose release at the end unlocks, like an ExternCommand "unlock":
 * after numPara milliseconds, first starting the intent action strPara when given. While one
 * unlocker is dragged, the root hands it to all the others, which ignore touches until it is let go.
 */
public class UnlockerWidget extends SliderWidget {
    private Expression delay;
    private Expression action;
    private UnlockerWidget activeTarget;

    public UnlockerWidget(Element ele, EngineWidgetRoot root) {
        super(ele, root);
        delay = Expression.parse(ele.getAttribute("numPara"), root);
        action = Expression.parse(ele.getAttribute("strPara"), root);
    }

    public void attachTarget(UnlockerWidget unlocker) {
        activeTarget = unlocker;
    }

    public void detachTarget(UnlockerWidget unlocker) {
        if (activeTarget == unlocker) {
            activeTarget = null;
        }
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (activeTarget != null && activeTarget != this) {
            return false;
        }
        boolean wasDragging = dragging;
        boolean handled = super.onTouch(event);
        if (dragging && !wasDragging) {
            root.attachTarget(this);
        } else if (wasDragging && !dragging) {
            root.detachTarget(this);
        }
        return handled;
    }

    @Override
    protected void onReachEnd() {
        super.onReachEnd();
        root.runUnlockCommand("unlock", delay == null ? null : evaluate(delay),
                action == null ? null : action.evaluateString(root.getVariables()));
    }
}
