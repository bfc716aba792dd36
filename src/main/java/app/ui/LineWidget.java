package app.ui;

import android.graphics.Canvas;

import app.core.EngineWidgetRoot;
import app.expr.Expression;

import org.w3c.dom.Element;

public class LineWidget extends ShapeWidget {
	protected app.expr.Expression startX;
	protected app.expr.Expression startY;

	public LineWidget(Element node, EngineWidgetRoot root)
			throws WidgetException {
		super(node, root);

	}

	/**
	 * startX and startY hold the far end (x1, y1), scaled like x and y. The line starts at the
	 * widget's own x and y, and both ends are evaluated on every draw.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawLine(getX(), getY(),
				toPixels((float) startX.evaluate(root.getVariables())),
				toPixels((float) startY.evaluate(root.getVariables())), mStrokePaint);
	}

	@Override
	void parseShape(Element attrs) {
		startX = Expression.parse(attrs.getAttribute("x1"), root);
		startY = Expression.parse(attrs.getAttribute("y1"), root);
	}

}
