package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.core.EngineWidgetRoot;

import org.w3c.dom.Element;

/**
 * &lt;Rectangle&gt;: fills and strokes its w by h box the way OvalShape does its ellipse.
 */
public class RectangleWidget extends OvalShape {

    public RectangleWidget(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root);
    }

    @Override
    protected void drawShape(Canvas canvas, RectF bounds, Paint paint) {
        canvas.drawRect(bounds, paint);
    }
}
