/*
 * Shows a Pressed or Normal child group and turns touches into trigger firings and listener
 * callbacks. parseElement builds both groups and collects every Trigger element. Lifecycle calls
 * are forwarded to both groups, and most of them also to every trigger. onTouch sets tracking and
 * pressed, and activeWidget reads those flags, so update, onDraw and isAnimating all follow the
 * group currently shown. A down inside sets a long-press deadline that update checks each frame,
 * and the time of the last up inside enables double-tap detection on the next down; the named
 * listener is looked up once, in onInit.
 */
package app.ui;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;

import command.CommandTrigger;
import app.core.EngineWidgetRoot;
import app.widget.BaseWidget;
import app.util.EngineLog;
import app.util.EngineUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Draws its Normal group, or its Pressed group while a touch that began on it stays inside, and
 * fires Trigger commands plus an optional named listener for down, up, double tap, long press and
 * cancel.
 */
@SuppressWarnings("DuplicatedCode")
public class ButtonWidget extends BaseWidget {
    /**
     * Group drawn when not pressed, and also while pressed if no Pressed group was parsed; either
     * group is null when its child element is absent.
     */
    private WidgetGroup normalWidget;
    private WidgetGroup pressedWidget;

    /**
     * True while the current pointer is inside the bounds; cleared on a move outside, a cancel or
     * an up.
     */
    private boolean pressed;
    /**
     * True from a down inside until the matching up or cancel; pressed alone does not show the
     * Pressed group without it.
     */
    private boolean tracking;
    /**
     * downX/downY keep the previous accepted down, which the next down is measured against for
     * double tap; touchX/touchY keep the latest touch of any action, in root-scaled coordinates,
     * for onKeyDown.
     */
    private float downX, downY, touchX, touchY;
    /**
     * Uptime of the last up inside the bounds; zero until the first click.
     */
    private long lastClickTime;
    /**
     * Uptime at which Long fires; zero means no long press is pending.
     */
    private long longPressTime;

    private ButtonListener listener;
    private String listenerName;

    private ArrayList<CommandTrigger> triggers = new ArrayList<>();

    /**
     * Callbacks receive widgetName; their boolean results are not read by this class.
     */
    public interface ButtonListener {
        boolean onClick(String name);
        boolean onDoubleClick(String name);
        boolean onPress(String name);
    }

    public enum ButtonEvent {
        Down,
        Up,
        Double,
        Long,
        Cancel,
        Move,
        Other,
    }

    /**
     * Under DOM rules a missing listener attribute yields an empty string, which onInit treats as
     * no listener.
     */
    public ButtonWidget(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root);
        parseElement(ele, root);
        if (ele != null) {
            this.listenerName = ele.getAttribute("listener");
        }
    }

    /**
     * Example: after a down inside with a Pressed group, tracking and pressed are both true and
     * the Pressed group is returned; a move outside clears pressed, so Normal shows again while
     * tracking stays true.
     */
    private WidgetGroup activeWidget() {
        if (tracking && pressed && pressedWidget != null) {
            return pressedWidget;
        }
        return normalWidget;
    }

    /**
     * Used for an up outside the bounds: it fires both the Cancel and the Up triggers.
     */
    private void cancelPending() {
        cancelPressed();
    }

    /**
     * Runs fire() on each trigger whose action type matches, in parse order; fireEvent instead
     * runs fireGroupCommands() and serves the key path.
     */
    private void dispatchEvent(ButtonEvent event) {
        for (CommandTrigger trigger : triggers) {
            if (trigger.getActionType() == event) {
                trigger.fire();
            }
        }
    }

    private void cancelPressed() {
        for (CommandTrigger trigger : triggers) {
            if (trigger.getActionType() == ButtonEvent.Cancel || trigger.getActionType() == ButtonEvent.Up) {
                trigger.fire();
            }
        }
    }

    private void fireEvent(ButtonEvent action) {
        for (CommandTrigger trigger : triggers) {
            if (trigger.getActionType() == action) {
                trigger.fireGroupCommands();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (pressedWidget != null) {
            pressedWidget.onDetach();
        }
        if (normalWidget != null) {
            normalWidget.onDetach();
        }
        for (CommandTrigger trigger : triggers) {
            trigger.startAll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pressedWidget != null) {
            pressedWidget.onStop();
        }
        if (normalWidget != null) {
            normalWidget.onStop();
        }
        for (CommandTrigger trigger : triggers) {
            trigger.detachAll();
        }
    }

    @Override
    public void onGroupStateChanged(String group, boolean isOpen) {
        if (pressedWidget != null) {
            pressedWidget.onGroupStateChanged(group, isOpen);
        }
        if (normalWidget != null) {
            normalWidget.onGroupStateChanged(group, isOpen);
        }
    }

    @Override
    protected float getDrawY() {
        return getBaseY();
    }

    @Override
    protected float getDrawX() {
        return getBaseX();
    }

    /**
     * getElementsByTagName searches all descendants, so Trigger elements nested inside Pressed or
     * Normal are collected here as well.
     */
    public void parseElement(Element ele, EngineWidgetRoot root) throws WidgetException {
        if (ele == null) {
            EngineLog.error("ButtonWidget", "null element");
            throw new WidgetException("null element");
        }
        Element pressedElement = EngineUtils.getChildByTag(ele, "Pressed");
        if (pressedElement != null) {
            this.pressedWidget = new WidgetGroup(pressedElement, root, false);
        }
        Element normalElement = EngineUtils.getChildByTag(ele, "Normal");
        if (normalElement != null) {
            this.normalWidget = new WidgetGroup(normalElement, root, false);
        }
        NodeList nodeList = ele.getElementsByTagName("Trigger");
        if (nodeList != null) {
            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {
                // Skips non-element nodes before the cast to Element.
                if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element child = (Element) nodeList.item(i);
                if (child.getNodeName().equals("Trigger")) {
                    triggers.add(CommandTrigger.parse(child, root));
                }
            }
        }
    }

    @Override
    public void update(long currentTime) {
        super.update(currentTime);
        if (!isVisible()) {
            return;
        }
        // A press still inside when the long-press timeout has passed fires Long once.
        if (tracking && longPressTime > 0 && SystemClock.uptimeMillis() >= longPressTime) {
            longPressTime = 0;
            dispatchEvent(ButtonEvent.Long);
        }
        // Only the group being shown is updated, so the hidden group's animations do not advance.
        BaseWidget widget = activeWidget();
        if (widget != null) {
            widget.update(currentTime);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        BaseWidget widget = activeWidget();
        if (widget != null) {
            widget.draw(canvas);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (pressedWidget != null) {
            pressedWidget.onStart();
        }
        if (normalWidget != null) {
            normalWidget.onStart();
        }
        for (CommandTrigger trigger : triggers) {
            trigger.attachAll();
        }
    }

    /**
     * Bounds are inclusive and offset by the parent's absolute position. Example: parent at (100,
     * 50), draw position (10, 20) and size 40x30 give x in 110..150 and y in 70..100.
     */
    public boolean hitTest(float x, float y) {
        float parentY = parent != null ? parent.getAbsoluteY() : 0;
        float parentX = parent != null ? parent.getAbsoluteX() : 0;
        float py = getDrawY(), px = parentX + getDrawX();
        return x >= px && x <= px + getDrawWidth()
                && y >= parentY + py && y <= parentY + py + getDrawHeight();
    }

    @Override
    public boolean isAnimating() {
        if (super.isAnimating()) {
            return true;
        }
        if (!isVisible()) {
            return false;
        }
        BaseWidget widget = activeWidget();
        return widget != null && widget.isAnimating();
    }

    @Override
    public void onInit() {
        super.onInit();
        if (normalWidget != null) {
            normalWidget.onInit();
        }
        if (pressedWidget != null) {
            pressedWidget.onInit();
        }
        for (CommandTrigger trigger : triggers) {
            trigger.activateAll();
        }
        // Looked up only while listener is still null, so a later onInit keeps the first match; a
        // node of another type is logged and leaves listener null.
        try {
            if (listener == null && !TextUtils.isEmpty(listenerName)) {
                listener = (ButtonListener) root.findNode(listenerName);
            }
        } catch (ClassCastException e) {
            EngineLog.error("ButtonWidget", "init listener cast fail! " + listenerName);
        }
    }

    /**
     * 按键按下时，若最后一次触摸点在按钮内，则执行 Down 类型 Trigger 的组命令
     * @param keyCode the key code of the key that was pressed
     */
    @Override
    public void onKeyDown(int keyCode) {
        super.onKeyDown(keyCode);
        EngineLog.info("ButtonWidget", "onKeyDown : " + keyCode);
        // touchX/touchY hold the coordinates from the last onTouch, or zero if no touch has
        // happened yet.
        if (hitTest(touchX, touchY)) {
            fireEvent(ButtonEvent.Down);
        }
    }

    @Override
    public void onDeactivate() {
        if (normalWidget != null) {
            normalWidget.onDeactivate();
        }
        if (pressedWidget != null) {
            pressedWidget.onDeactivate();
        }
        for (CommandTrigger trigger : triggers) {
            trigger.deactivateAll();
        }
    }

    /**
     * implements Tap / DoubleTap
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        if (!isVisible()){
            return false;
        }
        float scaleX = root.getScaleX();
        boolean handled = false;
        // Screen coordinates are divided by the root scale to match layout coordinates;
        // touchX/touchY are stored for every action, including touches outside.
        final float x = event.getX() / scaleX, y = event.getY() / scaleX;
        touchX = x; touchY = y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (hitTest(x, y)) {
                    handled = true;
                    tracking = true;
                    pressed = true;
                    if (listener != null) {
                        listener.onPress(widgetName);
                    }
                    // Order on a down inside: onPress, then the Down triggers, then possibly
                    // onDoubleClick and the Double triggers.
                    dispatchEvent(ButtonEvent.Down);
                    // A double tap needs this down to come within the double-tap timeout of the
                    // last up inside and within the scaled slop of the previous down. Example:
                    // slop 100 allows squared distances below 10000, so dx 60, dy 70 (8500) fires
                    // Double and dx 80, dy 70 (11300) does not.
                    if (SystemClock.uptimeMillis() - lastClickTime <= ViewConfiguration.getDoubleTapTimeout()) {
                        float dx = x - downX, dy = y - downY;
                        int slop = ViewConfiguration.get(root.getEngineContext()).getScaledDoubleTapSlop();
                        if (dx * dx + dy * dy < slop * slop) {
                            if (listener != null) {
                                listener.onDoubleClick(widgetName);
                            }
                            dispatchEvent(ButtonEvent.Double);
                        }
                    }
                    // Stored after the comparison so the next down is measured against this one.
                    downX = x;
                    downY = y;
                    longPressTime = SystemClock.uptimeMillis() + ViewConfiguration.getLongPressTimeout();
                    // A frame at the timeout fires Long also when the root draws only on demand.
                    root.getHandler().postDelayed(root::updateFrameLoop, ViewConfiguration.getLongPressTimeout());
                    handled = true;
                    if (pressedWidget != null) {
                        pressedWidget.restartAnimation();
                    }
                } else {
                    handled = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds cancels the pending long press; coming back restores pressed,
                // but longPressTime stays zero, so Long cannot fire later in this gesture.
                pressed = hitTest(x, y);
                if (!pressed) {
                    longPressTime = 0;
                }
                handled = pressed;
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that began inside reacts; the Normal group restarts its animation
                // as it becomes visible again.
                if (tracking) {
                    if (normalWidget != null) {
                        normalWidget.restartAnimation();
                    }
                    dispatchEvent(ButtonEvent.Cancel);
                    pressed = false;
                    tracking = false;
                    handled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // An up inside counts as a click and opens the double-tap window; an up outside
                // fires the Cancel and Up triggers through cancelPending instead.
                if (tracking) {
                    if (hitTest(x, y)) {
                        if (listener != null) {
                            listener.onClick(widgetName);
                        }
                        dispatchEvent(ButtonEvent.Up);
                        lastClickTime = SystemClock.uptimeMillis();
                    } else {
                        cancelPending();
                    }
                    if (normalWidget != null) {
                        normalWidget.restartAnimation();
                    }
                    tracking = false;
                    pressed = false;
                    handled = true;
                }
                break;
        }
        return handled;
    }

    @Override
    public void onAttach() {
        super.onAttach();
        if (normalWidget != null) {
            normalWidget.onAttach();
        }
        if (pressedWidget != null) {
            pressedWidget.onAttach();
        }
        for (CommandTrigger trigger : triggers) {
            trigger.attachAll();
        }
        // Clearing tracking makes activeWidget return the Normal group after reattachment, even if
        // an up was never delivered.
        tracking = false;
    }

    @Override
    public void onTimeTick(long millis) {
        super.onTimeTick(millis);
        if (pressedWidget != null) {
            pressedWidget.onTimeTick(millis);
        }
        if (normalWidget != null) {
            normalWidget.onTimeTick(millis);
        }
    }

}
