/*
 * Draws an arc whose start and sweep angles are expressions read from the element's startAngle and
 * sweepAngle attributes, with a boolean closure flag read from the closure attribute. The angles
 * are evaluated against the engine variables on every draw, so they can change over time. The fill
 * is drawn only when closure is true, and the outline is drawn only when the stroke weight is
 * positive.
 */
package app.ui;

import android.graphics.Canvas;
import app.core.EngineWidgetRoot;
import app.expr.Expression;
import org.w3c.dom.Element;

public class ArcWidget extends ShapeWidget {
    protected boolean closure;
	protected Expression startAngle;
    protected Expression sweepAngle;
	
	/**
     * Default constructor.
     * 
     * @param in the XML <code>Element</code> of the widget
     * @param mEngineRoot the base <code>EngineWidgetRoot</code>
     * @throws WidgetException
     */
    public ArcWidget(Element in, EngineWidgetRoot mEngineRoot) throws WidgetException {
		super(in, mEngineRoot);
	}

	@Override
    public void onDraw(Canvas canvas) {
        float strokeWeight = (float)mStrokeWeight.evaluate(engineRoot.getVariables());
        // The fill rect is inset by the full stroke weight on every side. For stroke 4 on a widget
        // 100 wide from left 0, this gives 4 to 96, which is inside the stroke rect below.
        mBounds.set(getDrawX()+strokeWeight, getDrawY()+strokeWeight, getDrawX()+getDrawWidth()-strokeWeight, getDrawY()+getDrawHeight()-strokeWeight);
        
        // Closure doubles as drawArc's useCenter flag, so a filled arc is always a wedge to the
        // centre. An open arc gets no fill at all.
        if (closure) {
            canvas.drawArc(mBounds, (float)startAngle.evaluate(engineRoot.getVariables()), (float)sweepAngle.evaluate(engineRoot.getVariables()), closure, mFillPaint);
        }

        if(strokeWeight>0) {
            float halfStroke = strokeWeight/2;
            // The inset is half the stroke value; stroke 4 on a widget 100 wide from left 0 gives a
            // rect from 2 to 98.
            innerBounds.set(getDrawX()+halfStroke, getDrawY()+halfStroke, getDrawWidth()+getDrawX() -halfStroke, getDrawHeight()+getDrawY() -halfStroke); 
            // With closure false only the curve is stroked; with closure true the two radii are
            // stroked too. Angles are in degrees, as drawArc expects.
            canvas.drawArc(innerBounds, (float)startAngle.evaluate(engineRoot.getVariables()), (float)sweepAngle.evaluate(engineRoot.getVariables()), closure, mStrokePaint);
        }
    }
	
	@Override
	void parseShape(Element e){
       
        String startAngleStr = e.getAttribute("startAngle");
        startAngle = Expression.parse(startAngleStr, engineRoot);
        String sweepAngleStr = e.getAttribute("sweepAngle");
        sweepAngle = Expression.parse(sweepAngleStr, engineRoot);
        // Boolean.parseBoolean is true only for "true", ignoring case, so a missing attribute
        // means no closure.
        closure = Boolean.parseBoolean(e.getAttribute("closure"));
	}
}
