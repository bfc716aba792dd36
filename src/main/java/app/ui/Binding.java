package app.ui;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.core.EngineWidgetRoot;

import org.w3c.dom.Element;

/**
 * A node of the scene tree. The root and {@link WidgetGroup} drive every node through the entry
 * points (start, resume, pause, stop, release, update, render, dispatchTouch, setStateFlag,
 * setSceneIndex); each entry point calls the hooks that widgets override. Containers forward each
 * hook to their children on their own, so no hook is reached twice.
 */
public class Binding {
    public EngineWidgetRoot root;
    /** The same object as {@link #root}. */
    public EngineWidgetRoot engineRoot;
    /** The name attribute, or null when absent. */
    public String name;
    /** The same value as {@link #name}. */
    public String widgetName;
    public WidgetGroup parent;
    /** The copy number an ArrayWidget gives each copy it builds (1 for the first). */
    public int offset;

    private boolean visible = true;
    private boolean booleanValue;

    public Binding(Element ele, EngineWidgetRoot root) {
        this.root = this.engineRoot = root;
        if (ele != null && !TextUtils.isEmpty(ele.getAttribute("name"))) {
            name = widgetName = ele.getAttribute("name");
        }
    }

    // ---- entry points ----

    /** Called once after the tree is built: onInit, then onAttach. */
    public void start() {
        onInit();
        onAttach();
    }

    public void resume() {
        onStart();
    }

    public void pause() {
        onStop();
    }

    public void stop() {
        onDetach();
    }

    public void release() {
        onDeactivate();
    }

    public void update(long time) {
        onAnimate(time);
        onUpdate(time);
        tick(time);
    }

    public void render(Canvas canvas) {
        if (isVisible()) {
            draw(canvas);
        }
    }

    public boolean dispatchTouch(MotionEvent event) {
        return onTouchEvent(event);
    }

    public void setStateFlag(String state, boolean isEntering) {
        onStateChange(state, isEntering);
        onGroupStateChanged(state, isEntering);
    }

    public void setSceneIndex(int level) {
        setLevel(level);
    }

    public Binding findChild(String name) {
        return findWidget(name);
    }

    public boolean hasActive() {
        return isDirty() || isAnimating();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            onVisibilityChanged(visible);
            root.updateFrameLoop();
        }
    }

    /** Replays the node's animations from their start. */
    public void apply() {
        restartAnimation();
    }

    /** Brings the node back to its state after start. */
    public void reset() {
        onReset();
    }

    public void restartAnimation() {
    }

    /** A value written by a VariableCommand to the node of the same name. */
    public void setValue(Object value) {
    }

    public void setBooleanValue(boolean value) {
        booleanValue = value;
    }

    public boolean getBooleanValue() {
        return booleanValue;
    }

    public void setParent(WidgetGroup parent) {
        this.parent = parent;
    }

    // ---- hooks ----

    public void onInit() {
    }

    /** Default: lays the node out and starts its animations. */
    public void onAttach() {
        onLayout();
        startAnimation();
    }

    public void onLayout() {
    }

    public void startAnimation() {
    }

    /** Default: onResume, then onRestore. */
    public void onStart() {
        onResume();
        onRestore();
    }

    public void onResume() {
    }

    public void onRestore() {
    }

    /** Default: onPause. */
    public void onStop() {
        onPause();
    }

    public void onPause() {
    }

    /** Default: onRecycle, stopAnimation, destroy. */
    public void onDetach() {
        onRecycle();
        stopAnimation();
        destroy();
    }

    public void onRecycle() {
    }

    public void stopAnimation() {
    }

    public void destroy() {
    }

    public void onDeactivate() {
    }

    public void onReset() {
    }

    public void onAnimate(long time) {
    }

    public void onUpdate(long time) {
    }

    public void tick(long time) {
    }

    public void draw(Canvas canvas) {
        drawBackground(canvas);
        onDraw(canvas);
        drawForeground(canvas);
    }

    public void drawBackground(Canvas canvas) {
    }

    public void onDraw(Canvas canvas) {
    }

    public void drawForeground(Canvas canvas) {
    }

    /** Default: onTouch. */
    public boolean onTouchEvent(MotionEvent event) {
        return onTouch(event);
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }

    public void onStateChange(String state, boolean isEntering) {
    }

    public void onGroupStateChanged(String group, boolean isOpen) {
    }

    /** Default: onKeyDown with the level. */
    public void setLevel(int level) {
        onKeyDown(level);
    }

    public void onKeyDown(int keyCode) {
    }

    public Binding findWidget(String name) {
        return name != null && name.equals(this.name) ? this : null;
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isAnimating() {
        return false;
    }

    protected void onVisibilityChanged(boolean isVisible) {
    }

    public void prepare() {
    }

    public void advance(long realtimeMillis) {
    }

    public void finish() {
    }

    public void onTick(long time) {
    }

    public void onTimeTick(long millis) {
    }
}
