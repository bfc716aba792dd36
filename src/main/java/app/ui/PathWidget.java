package app.ui;

import android.graphics.Canvas;
import android.graphics.Path;

import app.core.EngineWidgetRoot;
import app.util.EngineUtils;

import org.w3c.dom.Element;

/**
 * &lt;Path pathname&gt;: the path of the PathUtil of that name, moved to x, y and stroked with
 * strokeColor and weight; it is filled only when fillColor or a FillGradient is given.
 */
public class PathWidget extends ShapeWidget {
    // set by parseShape during the super constructor, so these have no initializers
    private Path path;
    private boolean filled;

    public PathWidget(Element ele, EngineWidgetRoot root) throws WidgetException {
        super(ele, root);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (path == null) {
            return;
        }
        int count = canvas.save();
        canvas.translate(getDrawX(), getDrawY());
        if (filled) {
            canvas.drawPath(path, mFillPaint);
        }
        if (mStrokeWeight.evaluate(root.getVariables()) > 0) {
            canvas.drawPath(path, mStrokePaint);
        }
        canvas.restoreToCount(count);
    }

    /**
     * A pathname without a PathUtil leaves the widget empty.
     */
    @Override
    void parseShape(Element geo) {
        PathParser parser = root.getPathUtilParser().pathUtils.get(geo.getAttribute("pathname"));
        path = parser == null ? null : parser.path;
        filled = geo.hasAttribute("fillColor") || EngineUtils.getChildByTag(geo, "FillGradient") != null;
    }
}
