package app.ui;

import android.graphics.Canvas;

import app.core.EngineWidgetRoot;

import org.w3c.dom.Element;

/**
 * &lt;Rectangle&gt;: fills and strokes its w by h box the way OvalShape does its ellipse.
 */
public class RectangleWidget extends ShapeWidget {

    public RectangleWidget(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root);
    }

    /**
     * The fill is inset by the full weight and the stroke by half of it, so the stroke's outer
     * edge touches the box and its inner edge meets the fill.
     */
    @Override
    public void onDraw(Canvas canvas) {
        float strokeWeight = (float) mStrokeWeight.evaluate(root.getVariables());
        mBounds.set(getDrawX() + strokeWeight, getDrawY() + strokeWeight,
                getDrawX() + getDrawWidth() - strokeWeight, getDrawY() + getDrawHeight() - strokeWeight);
        canvas.drawRect(mBounds, mFillPaint);
        if (strokeWeight > 0) {
            innerBounds.set(getDrawX() + strokeWeight / 2, getDrawY() + strokeWeight / 2,
                    getDrawX() + getDrawWidth() - strokeWeight / 2, getDrawY() + getDrawHeight() - strokeWeight / 2);
            canvas.drawRect(innerBounds, mStrokePaint);
        }
    }

    @Override
    void parseShape(Element geo) {
        // no extra geometry
    }
}
