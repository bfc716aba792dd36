package app.ui;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.core.EngineWidgetRoot;
import app.data.DataVariable;
import app.expr.Expression;
import app.ui.ButtonWidget.ButtonEvent;
import app.util.EngineUtils;
import app.widget.BaseWidget;
import command.CommandTrigger;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * &lt;Slider name x y src range direction&gt;: a handle (its src image at x, y) that a finger which
 * went down on it drags along x, or along y with direction="y", up to range theme units (by
 * default to the screen's edge). Every frame it writes name.offset (theme units), name.progress
 * (0..1) and name.state (0 idle, 1 dragging, 2 released at the end). Its Trigger children fire on
 * down and move; a release at the end fires the up triggers and keeps the handle there, an
 * earlier release fires the cancel triggers and the handle slides back in 200 ms.
 */
public class SliderWidget extends BaseWidget {
    private static final long RETURN_TIME = 200;
    private boolean vertical;
    private Expression range;
    private final ArrayList<CommandTrigger> triggers = new ArrayList<>();
    private DataVariable offsetVar, progressVar, stateVar;
    protected boolean dragging;
    private boolean reached;
    private float offset, grabOffset, releaseOffset;
    private long releaseTime = -1;

    public SliderWidget(Element ele, EngineWidgetRoot root) {
        super(ele, root);
        vertical = "y".equalsIgnoreCase(ele.getAttribute("direction"));
        range = Expression.parse(ele.getAttribute("range"), root);
        for (Element child : EngineUtils.getChildElementsByTag(ele, "Trigger")) {
            CommandTrigger trigger = CommandTrigger.parse(child, root);
            if (trigger != null) {
                triggers.add(trigger);
            }
        }
        if (name != null) {
            offsetVar = new DataVariable(name, "offset", root.getVariables());
            progressVar = new DataVariable(name, "progress", root.getVariables());
            stateVar = new DataVariable(name, "state", root.getVariables());
        }
    }

    /**
     * The travel in pixels.
     */
    private float getRange() {
        if (range != null) {
            return toPixels((float) evaluate(range));
        }
        return vertical ? root.getScreenHeight() - super.getDrawY() - getDrawHeight()
                : root.getScreenWidth() - super.getDrawX() - getDrawWidth();
    }

    private void fire(ButtonEvent event) {
        for (CommandTrigger trigger : triggers) {
            if (trigger.getActionType() == event) {
                trigger.fire();
            }
        }
    }

    /**
     * Called once the handle is released at the end, after the up triggers.
     */
    protected void onReachEnd() {
    }

    /** Puts the handle back at the start at once. */
    private void home() {
        offset = 0;
        dragging = reached = false;
        releaseTime = -1;
    }

    @Override
    protected float getDrawX() {
        return super.getDrawX() + (vertical ? 0 : offset);
    }

    @Override
    protected float getDrawY() {
        return super.getDrawY() + (vertical ? offset : 0);
    }

    /**
     * The same unscaled coordinates as ButtonWidget. Only a down on the handle starts a drag,
     * and the events of that drag are consumed.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        if (!isActive()) {
            return false;
        }
        float x = event.getX() / root.getScaleX() - (parent != null ? parent.getAbsoluteX() : 0);
        float y = event.getY() / root.getScaleX() - (parent != null ? parent.getAbsoluteY() : 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (reached || x < getDrawX() || x > getDrawX() + getDrawWidth()
                        || y < getDrawY() || y > getDrawY() + getDrawHeight()) {
                    return false;
                }
                dragging = true;
                releaseTime = -1;
                grabOffset = (vertical ? y : x) - offset;
                fire(ButtonEvent.Down);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                offset = Math.max(0, Math.min(getRange(), (vertical ? y : x) - grabOffset));
                fire(ButtonEvent.Move);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && offset >= getRange()) {
                    reached = true;
                    fire(ButtonEvent.Up);
                    onReachEnd();
                } else {
                    fire(ButtonEvent.Cancel);
                    releaseOffset = offset;
                    releaseTime = SystemClock.elapsedRealtime();
                }
                break;
            default:
                return false;
        }
        root.updateFrameLoop();
        return true;
    }

    @Override
    public void onUpdate(long time) {
        super.onUpdate(time);
        if (releaseTime >= 0) {
            float t = Math.min(1, (time - releaseTime) / (float) RETURN_TIME);
            offset = releaseOffset * (1 - t);
            if (t >= 1) {
                releaseTime = -1;
            }
        }
        if (offsetVar != null) {
            float travel = getRange();
            offsetVar.set(offset / root.getScaleY());
            progressVar.set(travel > 0 ? offset / travel : 0);
            stateVar.set(dragging ? 1 : reached ? 2 : 0);
        }
    }

    @Override
    public boolean isAnimating() {
        return super.isAnimating() || dragging || releaseTime >= 0;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (CommandTrigger trigger : triggers) {
            trigger.activateAll();
        }
    }

    /** Each showing starts with the handle at the start. */
    @Override
    public void onRestore() {
        super.onRestore();
        home();
        for (CommandTrigger trigger : triggers) {
            trigger.attachAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (CommandTrigger trigger : triggers) {
            trigger.detachAll();
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        home();
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        for (CommandTrigger trigger : triggers) {
            trigger.deactivateAll();
        }
    }
}
