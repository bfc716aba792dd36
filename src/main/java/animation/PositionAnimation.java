/*
 * Interpolates an x,y point between key frames, starting from 0,0 before the first frame, and
 * restores the first frame's point on reset.
 */
package animation;

import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;

public class PositionAnimation extends BaseAnimation {

	protected double startX;
	protected double startY;
	protected double currentX;
	protected double currentY;

	public PositionAnimation(Element ele, String tagName, EngineWidgetRoot context) {
		super(ele, tagName, context);

		KeyFrame f = getKeyFrame(0);
		if (f != null) {
			startY = f.getValue(1);
			startX = f.getValue(0);			
		}
	}
	
	/**
	 * Unlike the tag-name constructor, this one leaves startX and startY at 0, so reset moves the
	 * point to 0,0.
	 */
	public PositionAnimation(Element ele, EngineWidgetRoot context) {
		super(ele, "Position", context);
	}

	
	
	@Override
	protected KeyFrame createKeyFrame() {
		return new KeyFrame(new String[] { "x", "y" }, context);
	}

	protected void applyFrame(KeyFrame f1, KeyFrame f2, float t) {
		if (f1 == null && f2 == null) {
			return;
		}

		double x0 = 0, y0 = 0;
		if (f1 != null) {
			x0 = f1.getValue(0);
			y0 = f1.getValue(1);
		}
		// 变速
		float fltT = t;
		// The easing named by the segment's starting frame shapes fltT; e.g. x0 10, target 30 and
		// eased 0.25 give 15.
		if(!TextUtils.isEmpty(f1 == null ? "" : f1.varSpeedFlag)){
			fltT = interpolator.applyVarSpeed(f1 == null ? "" : f1.varSpeedFlag, fltT);
		}
		currentX = x0 + fltT * (f2.getValue(0) - x0);
		currentY = y0 + fltT * (f2.getValue(1) - y0);
	}

	@Override
	public void reset(long timestamp) {
		super.reset(timestamp);

		currentX = startX;
		currentY = startY;
	}

	public final double getX() {
		return currentX;
	}
	
	public final double getY() {
		return currentY;
	}

}
