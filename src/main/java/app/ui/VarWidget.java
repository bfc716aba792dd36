package app.ui;

import android.os.SystemClock;

import animation.AniFrameAnimation;
import app.core.EngineWidgetRoot;
import app.data.DataVariable;
import app.data.StateField;
import app.expr.Expression;
import app.util.EngineLog;
import app.util.EngineUtils;

import org.w3c.dom.Element;

/**
 * &lt;Var name expression type&gt;: writes its expression into the variable name (a string variable
 * when type is "string") once per frame, and when an expression reads #name. Once a VariableCommand
 * has linked it, the command's value stays. AniFrame children animate the value instead. Named by a
 * Button's listener, it takes the name of the button pressed, clicked or double-clicked.
 */
public class VarWidget extends LinkedBinding implements ButtonWidget.ButtonListener {
    private Expression expression;
    private DataVariable number;
    private StateField string;
    private AniFrameAnimation animation;
    private long lastTime = -1;

    public VarWidget(Element ele, EngineWidgetRoot root) {
        super(ele, root);
        expression = Expression.parse(ele.getAttribute("expression"), root);
        if (VariableType.fromString(ele.getAttribute("type")) == VariableType.STRING) {
            string = new StateField(name, root.getVariables());
        } else {
            number = new DataVariable(name, root.getVariables());
        }
        if (EngineUtils.getChildByTag(ele, "AniFrame") != null) {
            animation = new AniFrameAnimation(ele, root, this);
        }
    }

    /**
     * Runs once per frame time: reading #name inside its own expression, or from several
     * expressions in one frame, does not evaluate it again.
     */
    @Override
    public void onUpdate(long time) {
        if (time == lastTime) {
            return;
        }
        lastTime = time;
        if (expression != null && !linked) {
            if (string != null) {
                string.set(expression.evaluateString(root.getVariables()));
            } else {
                number.set(expression.evaluate(root.getVariables()));
            }
        }
        if (animation != null) {
            animation.update(time);
        }
    }

    @Override
    public void setValue(String value) {
        if (string != null) {
            string.set(value);
            return;
        }
        try {
            number.set(Double.parseDouble(value));
        } catch (Exception e) {
            EngineLog.warning("VarWidget", "not a number: " + value);
        }
    }

    @Override
    public boolean onClick(String name) {
        return onPress(name);
    }

    @Override
    public boolean onDoubleClick(String name) {
        return onPress(name);
    }

    @Override
    public boolean onPress(String name) {
        setValue(name);
        return true;
    }

    @Override
    public void startAnimation() {
        restartAnimation();
    }

    @Override
    public void restartAnimation() {
        if (animation != null) {
            animation.reset(SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void onResume() {
        if (animation != null) {
            animation.resume();
        }
    }

    @Override
    public void onPause() {
        if (animation != null) {
            animation.pause();
        }
    }

    @Override
    public boolean isAnimating() {
        return animation != null;
    }
}
