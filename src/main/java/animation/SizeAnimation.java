/*
 * Interpolates width and height between Size key frames, and records at construction the largest
 * width and height over all frames plus the first frame's size for reset.
 */
package animation;

import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;

public class SizeAnimation extends BaseAnimation {

	private double maxWidth, maxHeight;
	private double startWidth, startHeight;
	private double width, height;

	public SizeAnimation(Element ele, EngineWidgetRoot context) {
		super(ele, "Size", context);

		// Maximums start at 0, so all-negative values leave them 0; the expressions are evaluated
		// here once, so later variable changes do not update the maximums.
		for (KeyFrame f : keyFrames) {
			if (f.getValue(0) > maxWidth) {
				maxWidth = f.getValue(0);
			}
			if (f.getValue(1) > maxHeight) {
				maxHeight = f.getValue(1);
			}
		}

		KeyFrame f = getKeyFrame(0);
		if (f != null) {
			startWidth = f.getValue(0);
			startHeight = f.getValue(1);
		}
	}

	protected KeyFrame createKeyFrame() {
		return new KeyFrame(new String[] { "w", "h" }, context);
	}

	protected void applyFrame(KeyFrame f1, KeyFrame f2, float t) {
		if (f1 == null && f2 == null) {
			return;
		}

		double w0 = 0, h0 = 0;
		if (f1 != null) {
			w0 = f1.getValue(0);
			h0 = f1.getValue(1);
		}
		// 变速
		float fltT = t;
		// Only the starting frame's flag selects easing; from 0 before the first frame the move is
		// linear unless eased.
		if(f1!=null&&!TextUtils.isEmpty(f1.varSpeedFlag)){
			fltT = interpolator.applyVarSpeed(f1.varSpeedFlag, fltT);
		}
		height = h0 + fltT * (f2.getValue(1) - h0);
		width = w0 + fltT * (f2.getValue(0) - w0);
	}

	public void reset(long timestamp) {
		super.reset(timestamp);

		height = startHeight;
		width = startWidth;
	}

	public final double getHeight() {
		return height;
	}

	public final double getMaxHeight() {
		return maxHeight;
	}

	public final double getMaxWidth() {
		return maxWidth;
	}

	public final double getWidth() {
		return width;
	}
}
