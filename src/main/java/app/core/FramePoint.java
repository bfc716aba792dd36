package app.core;

import app.util.EngineUtils;
import app.util.EngineLog;

import org.w3c.dom.Element;

/**
 * One step of the frame-rate schedule: a time in ms and the rate used from then on.
 */
public class FramePoint {
	private long time;
	protected float frameRate = 60;
	
	public float getFrameRate(){
		return frameRate;
	}
	
	public long getTime() {
		return time;
	}
	
	/**
	 * Reads the time and frame rate of this point from its element.
	 * @param pointNode
	 */
	public void parseElement(Element pointNode){
		try {
			time = EngineUtils.getLongAttributeOrThrow(pointNode, "time");
			// A missing frameRate gives 0, not 60. If time throws, frameRate keeps 60.
			frameRate = EngineUtils.getFloatAttribute(pointNode, "frameRate", 0f);
		} catch(Throwable t) {
			EngineLog.error("VariablePoint", "parseElement, Throwable: " + t);
		}
	}
}
