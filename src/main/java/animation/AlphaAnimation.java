/*
 * Animates one keyframe channel, "a", into an integer alpha that getAlpha returns. The constructor
 * picks a starting value and reset restores it. As the base class advances, applyFrame
 * interpolates between the two keyframes around the current time.
 */
package animation;

import android.text.TextUtils;

import app.core.EngineWidgetRoot;
import app.util.EngineLog;

import org.w3c.dom.Element;

public class AlphaAnimation extends BaseAnimation {

	public AlphaAnimation(Element element, String name, EngineWidgetRoot root) {
		super(element, name, root);
		
		String delayValStr = element.getAttribute("delayValue");
		
		// When the attribute is empty and there is no first keyframe, the else branch parses an
		// empty string, the exception is logged and delayValue stays 0.
		KeyFrame firstKeyFrame = getKeyFrame(0);
		// 更新delayValue涉及2个地方， 1是xml， 2是第一帧, 优先认为xml的高于第一帧中的，
		// 此处第一帧可能为null，判断之。
		if (TextUtils.isEmpty(delayValStr) && firstKeyFrame != null) {
			delayValue = (int)firstKeyFrame.getValue(0);
		} else {
			try {
				delayValue = Integer.parseInt(delayValStr);
			} catch (NumberFormatException e) {
				EngineLog.error("AlphaAnimation", e.toString());
			}
		}
	}
	
	public AlphaAnimation(Element element, EngineWidgetRoot root) {
		this(element, "Alpha", root);
	}

	private int alpha = 255;
	private int delayValue;

	@Override
	protected KeyFrame createKeyFrame() {
		return new KeyFrame(new String[]{"a"}, context);
	}
	
	@Override
	protected void applyFrame(KeyFrame frame1, KeyFrame frame2, float progress) {
		if (frame1 != null || frame2 != null) {
			// With no first frame, the blend starts from fully opaque 255.
			double startVal = frame1 == null ? 255 : frame1.getValue(0);

			float v = progress;
			//变速
			String varSpeedFlag = frame1 == null ? "" : frame1.varSpeedFlag;
			if(!TextUtils.isEmpty(varSpeedFlag)){
				v = interpolator.applyVarSpeed(varSpeedFlag, progress);
			}

			// Linear blend, for example start 255, end 0 and progress 0.5 give a delta of -127.5,
			// and rounding makes alpha 128.
			double deltaVal = (frame2.getValue(0) - startVal) * v;
			alpha = (int) Math.round(deltaVal + startVal);
		}
	}
	
	@Override
	public void reset(long time) {
		super.reset(time);
		// The starting alpha is shown until the first applyFrame call.
		alpha = delayValue;
	}
	
	public final int getAlpha() {
		return alpha;
	}
}
