/*
 * Changes the current frame rate over time from a list of timed points. loadPoints reads every
 * VariablePoint element in document order. start schedules point 0 after its own time. Each
 * handled message applies one point's rate and schedules the next point after the gap between
 * their times, and only the first ten points are ever applied.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.EngineLog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VariableFramerate {
	private List<FramePoint> framePoints = new ArrayList<FramePoint>();
	private float currentFrameRate = 60;
	/**
	 * The message's what carries the point index, and the messages are handled on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int index = msg.what;
			int size = framePoints.size();
			if (index < 10 && index < size) {
				refreshFrameRate(index);
			}
		}
	};

	/**
	 * 刷新当前使用的帧率
	 * @param index
	 */
	private void refreshFrameRate(int index) {
		try{
			currentFrameRate = framePoints.get(index).getFrameRate();
			
			EngineLog.info("VariableFramerate", "refreshVariableFramerate(), index:" + index + ", frameRate:" + framePoints.get(index).getFrameRate());
		
			// For example, times 0, 500 and 2000 ms apply point 1 500 ms after point 0, and point
			// 2 1500 ms after that.
			if (index + 1 < framePoints.size() && index + 1 < 10) {
				long timeNext = framePoints.get(index + 1).getTime();
				long time = framePoints.get(index).getTime();
				if (handler != null) {
					handler.sendEmptyMessageDelayed(index + 1, timeNext - time);
				}
			} 
		}catch(Exception e){
			EngineLog.warning("VariableFramerate", "refreshVariableFramerate error : " + e);
		}
	}

	public float getCurrentFrameRate() {
		return currentFrameRate;
	}

	public void loadPoints(Element rootNode) {
		try {
			NodeList pointNodeList = rootNode
					.getElementsByTagName("VariablePoint");
			int pointRootNodeLength = pointNodeList.getLength();
			for (int i = 0; i < pointRootNodeLength; i++) {
				FramePoint framePoint = new FramePoint();
				Element pointNode = (Element) pointNodeList.item(i);
				framePoint.parseElement(pointNode);
				framePoints.add(framePoint);
			}
		} catch (Exception e) {
			EngineLog.warning("VariableFramerate", "loadPoints error : " + e);
		}
	}
	
	/**
	 * Call this after loadPoints; with no points nothing is scheduled and the rate stays 60.
	 */
	public void start(){
		try {
			if (framePoints.size() > 0 && handler != null) {
				handler.sendEmptyMessageDelayed(0, framePoints.get(0).getTime());
			}
		} catch (Throwable e) {
			EngineLog.errorWithThrowable("VariableFramerate", "startVariableFramerate", e);
		}
	}
}
