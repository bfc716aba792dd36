package app.ui;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.core.EngineWidgetRoot;
import app.data.DataVariable;

import org.w3c.dom.Element;

/**
 * &lt;RotateView x y w h&gt;: a group whose children turn about the centre of its box as a finger
 * that went down inside the box drags around that centre. The angle in degrees (clockwise, from
 * 0 at start) is written to name.angle.
 */
public class RotateViewWidget extends WidgetGroup {
    private float angle;
    private double lastTouchAngle;
    private boolean rotating;
    private DataVariable angleVar;

    public RotateViewWidget(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root, true);
        if (name != null) {
            angleVar = new DataVariable(name, "angle", root.getVariables());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        // the same unscaled coordinates as ButtonWidget, relative to the box's top left
        float x = event.getX() / root.getScaleX() - (parent != null ? parent.getAbsoluteX() : 0) - getX();
        float y = event.getY() / root.getScaleX() - (parent != null ? parent.getAbsoluteY() : 0) - getY();
        double touchAngle = Math.toDegrees(Math.atan2(y - getHeight() / 2, x - getWidth() / 2));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                rotating = x >= 0 && y >= 0 && x <= getWidth() && y <= getHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating) {
                    // the shorter way round, so crossing +-180 degrees does not jump a full turn
                    angle += (float) ((touchAngle - lastTouchAngle + 540) % 360 - 180);
                    root.updateFrameLoop();
                }
                break;
            default:
                rotating = false;
                break;
        }
        lastTouchAngle = touchAngle;
        return super.onTouchEvent(event) || rotating;
    }

    @Override
    public void onUpdate(long time) {
        super.onUpdate(time);
        if (angleVar != null) {
            angleVar.set(angle);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int count = canvas.save();
        canvas.rotate(angle, getX() + getWidth() / 2, getY() + getHeight() / 2);
        super.draw(canvas);
        canvas.restoreToCount(count);
    }
}
