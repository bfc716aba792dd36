package app.ui;

import android.os.SystemClock;

import app.core.EngineWidgetRoot;
import app.core.FramePoint;
import app.core.FramerateManager;
import app.util.EngineUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * &lt;FramerateController loop&gt; with &lt;VariablePoint time frameRate&gt; children: from its start
 * (and again on each restartAnimation) it asks the root for at least the frame rate of the last
 * point reached, which can exceed the manifest's rate. With loop="true" the schedule repeats after
 * the last point's time.
 */
public class FramerateController extends Binding {
    private final ArrayList<FramePoint> points = new ArrayList<>();
    private boolean loop;
    private long startTime = -1;
    private final FramerateManager.FramerateToken token;

    public FramerateController(Element ele, EngineWidgetRoot root) {
        super(ele, root);
        loop = Boolean.parseBoolean(ele.getAttribute("loop"));
        for (Element child : EngineUtils.getChildElementsByTag(ele, "VariablePoint")) {
            FramePoint point = new FramePoint();
            point.parseElement(child);
            points.add(point);
        }
        token = root.createFramerateToken(toString());
        root.addFrameListener(this);
    }

    /**
     * Milliseconds from the frame started at time to the next frame this controller wants;
     * Long.MAX_VALUE before its start, before its first point or at a rate of 0. The rate of the
     * point reached becomes this controller's frame-rate token, so frames are drawn at it.
     */
    public long getNextDelay(long time) {
        if (startTime < 0 || points.isEmpty()) {
            return Long.MAX_VALUE;
        }
        long elapsed = time - startTime;
        long last = points.get(points.size() - 1).getTime();
        if (loop && last > 0) {
            elapsed %= last;
        }
        float rate = 0;
        for (FramePoint point : points) {
            if (point.getTime() <= elapsed) {
                rate = point.getFrameRate();
            }
        }
        token.setFramerate(rate);
        return rate > 0 ? (long) (1000 / rate) : Long.MAX_VALUE;
    }

    @Override
    public void startAnimation() {
        restartAnimation();
    }

    @Override
    public void restartAnimation() {
        startTime = SystemClock.elapsedRealtime();
        root.updateFrameLoop();
    }
}
