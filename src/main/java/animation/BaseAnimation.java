/*
 * Runs key-frame animations parsed from an XML element: the constructor collects child elements of
 * one tag as KeyFrames made by the subclass, and update turns a timestamp into the pair of frames
 * around it and a 0..1 progress for the subclass's applyFrame, which stores the result for its
 * getters. Time counts from startTime, which start, reset, pause and resume move, less the delay,
 * wrapped by the last frame's time.
 */
package animation;

import android.os.SystemClock;
import android.text.TextUtils;

import com.zennevo.uiengine.resourceloader.ThemeHelper;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.util.EngineLog;

public abstract class BaseAnimation {

	
	/**
	 * The frame time is evaluated once when parsed, while attribute values stay expressions and
	 * are evaluated on each getValue against the context's current variables.
	 */
	public static class KeyFrame {
		public long time;
		public String varSpeedFlag;
		public Expression[] values;
		private EngineWidgetRoot context;
		private String[] attrNames;

		public KeyFrame(String[] attrNames, EngineWidgetRoot context) {
			this.attrNames = attrNames;
			this.context = context;
		}

		public double getValue(int index) {
			// An index outside values logs an error and yields 0, as does an attribute whose
			// expression parsed to null.
			if (index < 0 || index >= values.length || values == null) {
				EngineLog.error("BaseAnimation", "get AnimationItem fail! "+index);
				return 0;
			}
			return values[index] == null ? 0 : values[index].evaluate(context.getVariables());
		}

		public KeyFrame parse(Element element) {
			try {
				Expression timeExpr = Expression.parse(element.getAttribute("time"), context);
				time = timeExpr == null ? 0 : (long) timeExpr.evaluate(context.getVariables());
				if(attrNames != null){					
					values = new Expression[attrNames.length];
					
					for (int i = 0; i < attrNames.length; i++) {
						values[i] = Expression.parse(element.getAttribute(attrNames[i]), context);
					}
				}
				varSpeedFlag = element.getAttribute("varSpeedFlag");
				if(null == varSpeedFlag){
					varSpeedFlag = "";
				}
			} catch (NumberFormatException e) {
				EngineLog.error("BaseAnimation", "get attribute fail!");
			}

			return this;
		}
	}

	private long startTime;

	protected ArrayList<KeyFrame> keyFrames = new ArrayList<BaseAnimation.KeyFrame>();
	protected EngineWidgetRoot context;

	private boolean visible = true;

	protected VarSpeedEasing interpolator;

	public BaseAnimation(Element ele, String tagName, EngineWidgetRoot context) {
		// context must be set before loadKeyFrames because subclasses' createKeyFrame reads it;
		// subclass fields are not yet initialized at this point.
		this.context = context;
		interpolator = new VarSpeedEasing();
		loadKeyFrames(ele, tagName);
		
		ThemeHelper.getInstance().updateLockScreenType("2D");
	}

	private void loadKeyFrames(Element ele, String tagName) {
		keyFrames.clear();
		NodeList list = ele.getElementsByTagName(tagName);

		// Frames are taken in document order and update assumes rising times, so the last frame's
		// time becomes the loop duration and the one before it penultimateTime.
		for (int i = 0; i < list.getLength(); i++) {
			KeyFrame frame = createKeyFrame();
			frame.parse((Element) list.item(i));

			keyFrames.add(frame);
		}

		if (keyFrames.size() != 0) {
			duration = keyFrames.get(keyFrames.size() - 1).time;
			
			if (keyFrames.size() > 1) {
				penultimateTime = keyFrames.get(keyFrames.size() - 2).time;
			}
		}

		String sDelay = ele.getAttribute("delay");
		if (!TextUtils.isEmpty(sDelay)) {
			try {
				// An unparseable delay is logged and leaves delay at its previous value, 0 on the
				// first load.
				delay = Long.parseLong(sDelay);
			} catch (NumberFormatException e) {
				EngineLog.debug("BaseAnimation", "parse delay fail! "+ delay);
			}
		}
	}

	protected KeyFrame getKeyFrame(int index) {
		if (index >= 0 && index < keyFrames.size()) {
			return keyFrames.get(index);
		}

		return null;
	}

	public void start() {
		startTime = lastTimestamp = SystemClock.elapsedRealtime();
	}

	public boolean isVisible() {
		return visible;
	}
	
	// 是否已到达最后一帧
	private boolean lastFrameReached;
	private boolean needsForceRender = true;
	// 动画开始前的等待时长
	private long delay;
	
	private long duration;
	private long penultimateTime;
	private long lastTimestamp;
	private long pausedAt;

	protected abstract KeyFrame createKeyFrame();

	protected abstract void applyFrame(KeyFrame f1, KeyFrame f2, float t);

	public void resume() {
		// The span spent paused moves startTime on, so playback goes on from where it paused.
		if (lastTimestamp == 0 && pausedAt > 0) {
			startTime += SystemClock.elapsedRealtime() - pausedAt;
		}
		lastTimestamp = SystemClock.elapsedRealtime();
	}

	public void reset(long timestamp) {
		startTime = timestamp;
		lastTimestamp = timestamp;
		lastFrameReached = false;
	}

	public void pause() {
		// lastTimestamp 0 marks the paused state, so a second pause without a resume keeps the
		// first pause time.
		if (lastTimestamp > 0) {
			pausedAt = SystemClock.elapsedRealtime();
		}
		lastTimestamp = 0;
	}

	/**
	 * timestamp must be on the elapsedRealtime scale used by start, pause and resume, since
	 * startTime is subtracted from it.
	 */
	public final void update(long timestamp) {
		long time = timestamp - startTime;
		time = time < 0 ? 0 : time;

		// 延迟处理
		if (time < delay) {
			visible = false;
			applyFrame(null, null, 0);
			return;
		}
		
		time -= delay;

		// animation length >= 10s and last frame already reached:
		if ((duration >= 0x0000002540be400L)
				&& (time > penultimateTime ? lastFrameReached : false)) {
			// Reached only when duration meets the constant threshold, unwrapped time is past the
			// penultimate frame and an earlier update reached the last frame: the animation hides
			// and skips applyFrame, and needsForceRender makes the next visible update call
			// updateFrameLoop once, as on the first visible update.
			visible = false;
			needsForceRender = true;
			return;
		}

		visible = true;

		if (needsForceRender) {
			EngineLog.debug("BaseAnimation", "ForceRenderOnce true");
			context.updateFrameLoop();
			needsForceRender = false;
		}

		// Wraps into one cycle, e.g. duration 1000 and time 2500 give 500; a zero duration leaves
		// time as is.
		time = (duration == 0) ? time : time % duration;

		long t1, t2;

		int len = keyFrames.size();
		for (int i = 0; i < len; i++) {
			KeyFrame f2 = keyFrames.get(i);
			t2 = f2.time;
			// The first frame at or after time ends the segment; for a positive duration the
			// wrapped time is below it, so the last frame matches at the latest.
			if (time <= t2) {
				KeyFrame f1 = null;
				if (i == 0) {
					t1 = 0;
				} else {
					f1 = keyFrames.get(i - 1);
					t2 -= (t1 = f1.time);
				}

				// Frames at 0, 400 and 1000 with time 700 give t1 400, span 600 and t 0.5; a zero
				// span counts as complete.
				float t = (t2 == 0) ? 1 : ((float) (time - t1) / t2);
				lastFrameReached = i == len - 1 ? true : false;
				applyFrame(f1, f2, t);
				break;
			}
		}
	}

	
}
