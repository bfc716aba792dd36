/*
 * Animates one scalar between AniFrame key frames. BaseAnimation picks the frames around the
 * current time and calls applyFrame, which eases, interpolates and passes the result as text to an
 * optional LinkedBinding.
 */
package animation;

import android.text.TextUtils;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.ui.LinkedBinding;

public class AniFrameAnimation extends BaseAnimation {
	private double value;
	/**
	 * Field initializers run after the BaseAnimation constructor has loaded the key frames, so
	 * this sees the first frame's value; with no frames it is 0.
	 */
	private double startValue = getKeyFrame(0) == null ? 0 : (getKeyFrame(0)
			.getValue(0));
	private LinkedBinding listener;

	public AniFrameAnimation(Element ele, EngineWidgetRoot context) {
		super(ele, "AniFrame", context);
	}

	public AniFrameAnimation(Element ele, EngineWidgetRoot context,
			LinkedBinding mlinkedBinding) {
		this(ele, context);
		listener = mlinkedBinding;
	}

	/**
	 * extend from BaseAnimation
	 */
	protected KeyFrame createKeyFrame() {
		return new KeyFrame(new String[] { "value" }, context);
	}

	protected void applyFrame(KeyFrame f1, KeyFrame f2, float t) {
		if (f1 == null && f2 == null) {
			return;
		}
		double tmpvalue = 0;
		if (f1 != null) {
			tmpvalue = f1.getValue(0);
		}

		float fltT = t;
		if(!TextUtils.isEmpty(f1 == null ? "" : f1.varSpeedFlag)){
			fltT = interpolator.applyVarSpeed(f1 == null ? "" : f1.varSpeedFlag, fltT);
		}
		
		// Before the first key frame f1 is null and the start is 0, e.g. a target of 8 at t 0.25
		// gives 2.
		value = tmpvalue + fltT * (f2.getValue(0) - tmpvalue);

		if (listener != null) {
			listener.setValue(String.valueOf(value));
		}
	}

	public void reset(long timestamp) {
		super.reset(timestamp);

		value = startValue;
	}

	public final double getValue() {
		return value;
	}
}
