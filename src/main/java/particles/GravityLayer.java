/*
 * A widget that builds particle groups from child XML elements, sizes itself around them and
 * drives them with a main-thread tick. parseElement reads the gravity expressions, air density and
 * frame rate into a Speed engine shared by all groups, then parses the groups and measures. Each
 * draw refreshes gravity, draws every group and, while animating, schedules the next tick after
 * frameDelay. Touches become Down, Up and Double gestures sent to every group.
 */
package particles;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.widget.BaseWidget;
import app.ui.ButtonWidget.ButtonEvent;
import app.ui.WidgetException;
import app.util.EngineUtils;
import app.util.EngineLog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GravityLayer extends BaseWidget {
    public static final String TAG = "a";
     private float lastTapX;
    private float lastTapY;
    private long lastTapTime;
     private boolean animating;
    private Expression gravityX;
    private Expression gravityY;
    private EngineWidgetRoot widgetRoot;
    /**
     * Handed to every group at parse time; updateGravity rewrites its offsets on each draw.
     */
    private final Speed engine = new Speed();
    private int frameDelay;
    /**
     * Runs on the main looper, and message 1 is the tick. Anything thrown by onTick is logged and
     * swallowed instead of reaching the looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                try {
                    GravityLayer.this.onTick();
                } catch (Throwable e) {
                    EngineLog.errorWithThrowable(TAG, "handleMessage", e);
                }
            }
        }
    };
    private final List<ParticleGroup> items = new ArrayList<>();

    /**
     * The boolean result of parseElement is not checked here; parse failures are only logged.
     */
    public GravityLayer(Element element, EngineWidgetRoot widgetRoot) throws WidgetException {
        super(element, widgetRoot);
        this.widgetRoot = widgetRoot;
        parseElement(element);
    }

    /**
     * Every descendant with the group tag becomes a group, in document order. Any exception stops
     * the loop, keeps the groups already added and returns false.
     */
    private boolean parseItemGroups(Element element) {
        try {
            NodeList nodeList = element.getElementsByTagName(ParticleGroup.TAG);
            if (nodeList == null) {
                return false;
            }
            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {
                ParticleGroup item = new ParticleGroup(widgetRoot);
                item.parseAttributes((Element) nodeList.item(i), widgetRoot, engine);
                items.add(item);
            }
            return true;
        } catch (Exception e) {
            EngineLog.info(TAG, "parseItemGroup error: " + e);
            return false;
        }
    }

    private void dispatchGesture(ButtonEvent gesture, float x, float y) {
        for (ParticleGroup item : items) {
            switch (gesture) {
                case Up:
                    item.fireUp(x, y);
                    break;
                case Down:
                    item.fireDown(x, y);
                    break;
                case Double:
                    item.fireDouble(x, y);
                    break;
            }
        }
    }

    /**
     * One tick only updates each group; drawing and rescheduling happen in draw.
     */
    private void onTick() {
        for (ParticleGroup item : items) {
            item.update();
        }
    }

    private void updateGravity() {
        // Gravity is the negated config value, with 0.0 passed as the fallback, so a gravityX of
        // 9.8 sets offsetX to -9.8.
        engine.offsetX = -((float) EngineUtils.getDoubleFromConfig(gravityX, widgetRoot, 0.0d));
        engine.offsetY = -((float) EngineUtils.getDoubleFromConfig(gravityY, widgetRoot, 0.0d));
    }

    private void measureSize(Element element) {
        // Width is the largest x plus width over all groups, and height works the same way; with
        // no groups both stay 0. For example, groups at x 10 width 50 and x 40 width 30 give 70.
        float totalWidth = 0.0f;
        float totalHeight = 0.0f;
        for (ParticleGroup item : items) {
            totalWidth = (float) Math.max(item.xValue.evaluate(widgetRoot.getVariables()) + item.widthValue.evaluate(widgetRoot.getVariables()), totalWidth);
            totalHeight = (float) Math.max(item.yValue.evaluate(widgetRoot.getVariables()) + item.heightValue.evaluate(widgetRoot.getVariables()), totalHeight);
        }
        // A missing width or height takes the measured extent of the groups. A non-numeric one
        // throws here. parseElement catches it and returns false.
        setWidth(TextUtils.isEmpty(element.getAttribute("width")) ? totalWidth : Float.parseFloat(element.getAttribute("width")));
        setHeight(TextUtils.isEmpty(element.getAttribute("height")) ? totalHeight : Float.parseFloat(element.getAttribute("height")));
    }

    @Override
    public void startAnimation() {
        animating = true;
        // Posts the first tick at once; later ticks are scheduled from draw.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void draw(Canvas c) {
        updateGravity();
        for (ParticleGroup item : items) {
            item.draw(c, widgetRoot);
        }
        // Removing pending ticks first keeps at most one scheduled, however often draw runs.
        if (!items.isEmpty() && animating) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, frameDelay);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isActive()) {
            float x = event.getX() / root.getScaleX();
            float y = event.getY() / root.getScaleX();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    dispatchGesture(ButtonEvent.Down, x, y);
                    // Double is sent in addition to Down when this press comes within the
                    // double-tap timeout of the last Up and within the scaled slop distance of
                    // where it happened.
                    long gap = SystemClock.uptimeMillis() - lastTapTime;
                    int timeout = ViewConfiguration.getDoubleTapTimeout();
                    if (gap <= timeout) {
                        float dx = x - lastTapX;
                        float dy = y - lastTapY;
                        int scaledDoubleTapSlop = ViewConfiguration.get(root.getEngineContext()).getScaledDoubleTapSlop();
                        if ((dx * dx) + (dy * dy) < scaledDoubleTapSlop * scaledDoubleTapSlop) {
                            dispatchGesture(ButtonEvent.Double, x, y);
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Up fires only while the touch set on Down is still active. This is the
                    // only case that returns true.
                    if (touching) {
                        dispatchGesture(ButtonEvent.Up, x, y);
                        lastTapTime = SystemClock.uptimeMillis();
                        lastTapX = x;
                        lastTapY = y;
                        touching = false;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                // Move, cancel and outside all end the touch, so a later Up fires nothing; a drag
                // never yields Up.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    if (touching) {
                        touching = false;
                        break;
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void stopAnimation() {
        // Stops the loop: draw checks animating before rescheduling, and pending tick messages are
        // removed.
        animating = false;
        handler.removeMessages(1);
    }

    public boolean parseElement(Element element) {
        try {
            gravityX = Expression.parse(element.getAttribute("gravityX"), widgetRoot);
            gravityY = Expression.parse(element.getAttribute("gravityY"), widgetRoot);
            String attr = element.getAttribute("airDensity");
            // Air density defaults to 12.93. An unparsable value is logged and the default is
            // kept, so it does not fail the whole parse.
            float density = 12.93f;
            if (!TextUtils.isEmpty(attr)) {
                 try {
                    density = Float.parseFloat(attr);
                 } catch(NumberFormatException e){
                    EngineLog.errorWithThrowable(TAG, "parseElement", e);
                 }
             }
            // The tick delay is the root's frame rate minus 3, cast to int and used as
            // milliseconds; a frame rate of 30 gives 27.
            this.frameDelay = (int) (this.widgetRoot.getFrameRate() - 3.0f);
            engine.setSpeed(density, this.frameDelay);
            // Groups must exist before measureSize reads their positions and sizes; the returned
            // value reflects only group parsing.
            boolean parsed = parseItemGroups(element);
            measureSize(element);
            updateGravity();
            return parsed;
        } catch (Exception e) {
            EngineLog.errorWithThrowable(TAG, "parseElement", e);
            return false;
        }
    }
}
