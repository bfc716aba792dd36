/*
 * Draws a circle centred in the widget box, with its radius given by an expression, filled and
 * optionally stroked.
 */
package app.ui;

import android.graphics.Canvas;

import app.core.EngineWidgetRoot;
import app.expr.Expression;

import org.w3c.dom.Element;

public class CircleShape extends ShapeWidget {

    protected Expression radius;

    public CircleShape(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float strokeWeight = (float) mStrokeWeight.evaluate(root.getVariables());
        // Both values are evaluated again on every draw, so they follow changes in the variables.
        float radius = (float) this.radius.evaluate(root.getVariables());
        canvas.drawCircle(getDrawX() + getDrawWidth() / 2, getDrawY() + getDrawHeight() / 2, radius, mFillPaint);
        if (strokeWeight > 0) {
            // The stroke path lies half a weight outside the fill so the band meets the fill edge:
            // radius 50 with a stroke width of 4 strokes at 52, covering 50..54.
            canvas.drawCircle(getDrawX() + getDrawWidth() / 2, getDrawY() + getDrawHeight() / 2, radius + strokeWeight / 2, mStrokePaint);
        }
    }

    @Override
    void parseShape(Element geo) {
        // Runs from the superclass constructor, so a field initializer on radius would overwrite
        // this value.
        radius = Expression.parse(geo.getAttribute("r"), root);
    }

}
