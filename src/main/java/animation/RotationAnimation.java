/*
 * Interpolates a single angle between Rotation key frames, easing by the starting frame's flag.
 */
package animation;

import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;

public class RotationAnimation extends BaseAnimation {

	private float rotation;

	public RotationAnimation(Element ele, EngineWidgetRoot context) {
		super(ele, "Rotation", context);
	}

	protected KeyFrame createKeyFrame() {
		return new KeyFrame(new String[] {"angle"}, context);
	}

	protected void applyFrame(KeyFrame f1, KeyFrame f2, float t) {
		if (f1 == null && f2 == null) {
			// During the delay the angle goes to 0; with no reset override, reset keeps the last
			// angle.
			rotation = 0;
			return;
		}
		double angle = 0;
		if (f1 != null) {
			angle = f1.getValue(0);
		}
		// 变速
		float fltT = t;
		if(!TextUtils.isEmpty(f1 == null ? "" : f1.varSpeedFlag)){
			fltT = interpolator.applyVarSpeed(f1 == null ? "" : f1.varSpeedFlag, fltT);
		}
		rotation = (float)(angle + fltT * (f2.getValue(0) - angle));
	}
	
	public final float getRotation() {
		return rotation;
	}
}
