/*
 * Draws an oval inside the widget box, with an inset fill and a stroke band along the inside of
 * the box edge; drawShape lets subclasses swap in another shape.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.core.EngineWidgetRoot;

import org.w3c.dom.Element;

public class OvalShape extends ShapeWidget {

    public OvalShape(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float strokeWeight = (float) mStrokeWeight.evaluate(root.getVariables());
        // The fill is inset by the full weight on each side so it stays clear of the stroke band.
        mBounds.set(getDrawX() + strokeWeight, getDrawY() + strokeWeight,
                getDrawX() + getDrawWidth() - strokeWeight, getDrawY() + getDrawHeight() - strokeWeight);
        drawShape(canvas, mBounds, mFillPaint);
        if (strokeWeight > 0) {
            // A stroke centred on a path inset by half the weight stays inside the box: for a
            // 0..100 box and weight 10, the path at 5..95 paints 0..10 and 90..100, and the fill
            // covers 10..90.
            innerBounds.set(getDrawX() + strokeWeight / 2, getDrawY() + strokeWeight / 2,
                    getDrawX() + getDrawWidth() - strokeWeight / 2, getDrawY() + getDrawHeight() - strokeWeight / 2);
            drawShape(canvas, innerBounds, mStrokePaint);
        }
    }

    /**
     * Draws the shape that fills the given box; RectangleWidget draws the box itself.
     */
    protected void drawShape(Canvas canvas, RectF bounds, Paint paint) {
        canvas.drawOval(bounds, paint);
    }

    @Override
    void parseShape(Element geo) {
        // no extra geometry
    }

}
