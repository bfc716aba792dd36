package app.ui;

import android.graphics.Canvas;

import app.core.EngineWidgetRoot;

import org.w3c.dom.Element;

public class OvalShape extends ShapeWidget {

    public OvalShape(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float strokeWeight = (float) mStrokeWeight.evaluate(root.getVariables());
        // The fill is inset by the full weight and the stroke path by half of it, so the stroke's
        // outer edge touches the box and its inner edge meets the fill. For a 100-wide box with
        // weight 4, the fill spans 4..96 and the stroke is centred on 2..98, covering 0..100.
        mBounds.set(getDrawX() + strokeWeight, getDrawY() + strokeWeight,
                getDrawX() + getDrawWidth() - strokeWeight, getDrawY() + getDrawHeight() - strokeWeight);
        canvas.drawOval(mBounds, mFillPaint);
        if (strokeWeight > 0) {
            innerBounds.set(getDrawX() + strokeWeight / 2, getDrawY() + strokeWeight / 2,
                    getDrawX() + getDrawWidth() - strokeWeight / 2, getDrawY() + getDrawHeight() - strokeWeight / 2);
            canvas.drawOval(innerBounds, mStrokePaint);
        }
    }

    @Override
    void parseShape(Element geo) {
        // no extra geometry
    }

}
