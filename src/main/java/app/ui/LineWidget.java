package app.ui;

import android.graphics.Canvas;

import app.core.EngineWidgetRoot;
import app.expr.Expression;

import org.w3c.dom.Element;

public class LineWidget extends ShapeWidget {
	protected Expression endX;
	protected Expression endY;

	public LineWidget(Element node, EngineWidgetRoot root)
			throws WidgetException {
		super(node, root);

	}

	/**
	 * endX and endY hold the far end (x1, y1), scaled like x and y. The line starts at the
	 * widget's own x and y, and both ends are evaluated on every draw.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawLine(getX(), getY(),
				toPixels((float) endX.evaluate(root.getVariables())),
				toPixels((float) endY.evaluate(root.getVariables())), mStrokePaint);
	}

	@Override
	void parseShape(Element attrs) {
		endX = Expression.parse(attrs.getAttribute("x1"), root);
		endY = Expression.parse(attrs.getAttribute("y1"), root);
	}

}
