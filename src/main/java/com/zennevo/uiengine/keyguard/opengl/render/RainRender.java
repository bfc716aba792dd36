/*
 * Renders rain as two particle layers read from one XML element. Each frame, onDrawFrame passes
 * the milliseconds since reStartTime to addParticles, which emits at most one particle per layer
 * once the elapsed time crosses that layer's next step. Both layers are then drawn with additive
 * blending. rainCount1 and rainCount2 record how many steps have been served and persist until
 * clearCount.
 */
package com.zennevo.uiengine.keyguard.opengl.render;

import android.graphics.Bitmap;

import com.zennevo.uiengine.keyguard.opengl.object.ParticleScene;
import com.zennevo.uiengine.keyguard.opengl.util.GLConstants;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.core.EngineWidgetRoot;

/**
 * 下雨效果，粒子效果通过加载以下参数叠加而成
 *<br>Rain1</br>
 *<br>Rain1_ReleaseFrequency</br>
 *<br>Rain1_speed</br>
 *<br>Rain1_num</br>
 * 
 *<br>Rain2</br>
 *<br>Rain2_ReleaseFrequency</br>
 *<br>Rain2_speed</br>
 *<br>Rain2_num</br>
 */
public class RainRender extends ParticleRender {

	public static final String RAIN_ONE = "Rain1";
	public static final String RAIN_ONE_RELEASE_FREQUENCY = "Rain1_ReleaseFrequency";
	public static final String RAIN_ONE_SPEED = "Rain1_speed";
	public static final String RAIN_ONE_NUM = "Rain1_num";

	public static final String RAIN_TWO = "Rain2";
	public static final String RAIN_TWO_RELEASE_FREQUENCY = "Rain2_ReleaseFrequency";
	public static final String RAIN_TWO_SPEED = "Rain2_speed";
	public static final String RAIN_TWO_NUM = "Rain2_num";
	private static final String TAG = "RainRender";
	private int rainCount1 = 0;
	private int rainCount2 = 0;
	private ParticleScene rainScene1;
	private ParticleScene rainScene2;

	public RainRender(EngineWidgetRoot view,Node node) {
		super(view.getEngineContext());
		Element element = (Element) node;
		int rain1_num = Integer.valueOf(element
				.getAttribute(RAIN_ONE_NUM));

		// Converts ReleaseFrequency into the emission rate handed to the scene, using integer
		// division: 50 gives 20 and 30 gives 33. A ReleaseFrequency of 0 throws
		// ArithmeticException, and one above 1000 yields 0.
		int rain1_emission_rate = 1000 / Integer.valueOf(element
				.getAttribute(RAIN_ONE_RELEASE_FREQUENCY));

		float rain1_speed = Float.valueOf(element
				.getAttribute(RAIN_ONE_SPEED));

		Bitmap bitmapRainImg0 = view
				.getResourceManager().generateBitmap(element
						.getAttribute(RAIN_ONE));

		 rainScene1 = new ParticleScene(mContext, rain1_num,
				rain1_emission_rate, rain1_speed, bitmapRainImg0, GLConstants.TYPE_GL_RAIN_EFFECT);
		 
		 int rain2_num = Integer.valueOf(element.getAttribute(RAIN_TWO_NUM));
		int rain2_emission_rate = 1000 / Integer.valueOf(element
				.getAttribute(RAIN_TWO_RELEASE_FREQUENCY));
		float rain2_speed = Float.valueOf(element
				.getAttribute(RAIN_TWO_SPEED));
		Bitmap bitmapRainImg1 = view
				.getResourceManager().generateBitmap(element
						.getAttribute(RAIN_TWO));

		rainScene2 = new ParticleScene(mContext, rain2_num,
				rain2_emission_rate, rain2_speed, bitmapRainImg1, GLConstants.TYPE_GL_RAIN_EFFECT);
		}

	@Override
	protected void addParticles(float currentTime) {

		// The step is 1000 / getEmissionRate() in integer milliseconds. A rate of 0 throws
		// ArithmeticException. A rate above 1000 makes the step 0, the quotient infinite, and
		// emission happen on every frame.
		int rainParticlesToAdd1 = (int) (currentTime / (1000 / rainScene1
				.getEmissionRate()));

		int rainParticlesToAdd2 = (int) (currentTime / (1000 / rainScene2
				.getEmissionRate()));

		// Only one particle is added per frame even when several steps are due. At a 50 ms step
		// with 175 ms elapsed and one particle emitted, this frame adds a second, and later frames
		// catch up one at a time.
		if (rainParticlesToAdd1 - rainCount1 >= 1) {
			rainCount1++;
			// Spawns at a random x in [-1, 1] at height shooterY, with sizes 40 to 60 here against
			// 20 to 40 for layer two.
			addParticle(-0.02f, rainScene1.getParticleSystem(), 40f, 60f, rainScene1.getSpeed());
		}

		if (rainParticlesToAdd2 - rainCount2 >= 1) {
			rainCount2++;
			addParticle(-0.02f, rainScene2.getParticleSystem(), 20f, 40f, rainScene2.getSpeed());
		}
	}

	
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		rainScene1.init();
		rainScene2.init();
	}

	/**
	 * Zeroes both counts so they match steps measured from a fresh reStartTime; counts above the
	 * elapsed step total would stop emission until time catches up.
	 */
	@Override
	public void clearCount() {		
		rainCount1 = 0;
		rainCount2 = 0;
	}

	@Override
	protected void drawParticles(float[] viewMatrix, float currentTime) {
		rainScene1.draw(viewMatrix, currentTime);
		rainScene2.draw(viewMatrix, currentTime);
	}

	 

}
