/*
 * Renders snow as three particle layers read from one XML element, each with its own image, count,
 * release frequency and speed. Unlike rain, the ReleaseFrequency value goes to the scene unchanged
 * as its emission rate. Each frame, addParticles turns the elapsed milliseconds into a step index
 * per layer and emits at most one particle for each layer that is behind. drawParticles then draws
 * all three inside the base class's additive blend.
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
 * 下雪效果，粒子效果通通过加载以下三个参数，叠加而成
 * 
 * <br>Snow1</br> <br>Snow1_ReleaseFrequency</br>
 * <br>Snow1_speed</br> <br>Snow1_num</br>
 * 
 * <br>Snow2</br> <br>Snow2_ReleaseFrequency</br>
 * <br>Snow2_speed</br> <br>Snow2_num</br>
 * 
 * <br>Snow3</br> <br>Snow3_ReleaseFrequency</br>
 * <br>Snow3_speed</br> <br>Snow3_num</br>
 */
public class SnowRender extends ParticleRender {

	public static final String SNOW_ONE = "Snow1";
	public static final String SNOW_ONE_RELEASE_FREQUENCY = "Snow1_ReleaseFrequency";
	public static final String SNOW_ONE_SPEED = "Snow1_speed";
	public static final String SNOW_ONE_NUM = "Snow1_num";

	public static final String SNOW_TWO = "Snow2";
	public static final String SNOW_TWO_NUM = "Snow2_num";
	public static final String SNOW_TWO_RELEASE_FREQUENCY = "Snow2_ReleaseFrequency";
	public static final String SNOW_TWO_SPEED = "Snow2_speed";

	public static final String SNOW_THREE = "Snow3";
	public static final String SNOW_THREE_NUM = "Snow3_num";
	public static final String SNOW_THREE_RELEASE_FREQUENCY = "Snow3_ReleaseFrequency";
	public static final String SNOW_THREE_SPEED = "Snow3_speed";

	private static final String TAG = "SnowRender";
	private int snowCount1 = 0;
	private int snowCount2 = 0;
	private int snowCount3 = 0;
	private ParticleScene snowScene1;
	private ParticleScene snowScene2;
	private ParticleScene snowScene3;

	public SnowRender(EngineWidgetRoot view,Node node) {
		super(view.getEngineContext());

		// The cast throws ClassCastException for a non-element node, and any non-numeric attribute
		// makes valueOf throw NumberFormatException before the scenes exist.
		Element element = (Element) node;
		int snow1_num = Integer.valueOf(element
				.getAttribute(SNOW_ONE_NUM));

		int snow1_release_frequency = Integer.valueOf(element
				.getAttribute(SNOW_ONE_RELEASE_FREQUENCY));

		float snow1_speed = Float.valueOf(element
				.getAttribute(SNOW_ONE_SPEED));

		Bitmap bitmapSnowImg0 = view
				.getResourceManager().generateBitmap(element
						.getAttribute(SNOW_ONE));

		// Built with mContext, which the super constructor set just before; layers two and three
		// repeat this pattern with their own attributes.
		snowScene1 = new ParticleScene(mContext, snow1_num,
				snow1_release_frequency, snow1_speed, bitmapSnowImg0, GLConstants.TYPE_GL_SNOW_EFFECT);
		
		
		int snow2_num = Integer.valueOf(element
				.getAttribute(SNOW_TWO_NUM));

		int snow2_release_frequency = Integer.valueOf(element
				.getAttribute(SNOW_TWO_RELEASE_FREQUENCY));

		float snow2_speed = Float.valueOf(element
				.getAttribute(SNOW_TWO_SPEED));
 
		Bitmap bitmapSnowImg1 = view
				.getResourceManager().generateBitmap(element
						.getAttribute(SNOW_TWO));

		snowScene2 = new ParticleScene(mContext, snow2_num,
				snow2_release_frequency, snow2_speed, bitmapSnowImg1, GLConstants.TYPE_GL_SNOW_EFFECT);
		
		int snow3_num = Integer.valueOf(element
				.getAttribute(SNOW_THREE_NUM));

		int snow3_release_frequency = Integer.valueOf(element
				.getAttribute(SNOW_THREE_RELEASE_FREQUENCY));

		float snow3_speed = Float.valueOf(element
				.getAttribute(SNOW_THREE_SPEED));


		Bitmap bitmapSnowImg2 = view
				.getResourceManager().generateBitmap(element
						.getAttribute(SNOW_THREE));

		snowScene3 = new ParticleScene(mContext, snow3_num,
				snow3_release_frequency, snow3_speed, bitmapSnowImg2, GLConstants.TYPE_GL_SNOW_EFFECT);
	}

	@Override
	protected void addParticles(float currentTime) {

		// currentTime is in milliseconds, and the step is 1000 / getEmissionRate() using integer
		// division, so a rate of 20 gives 50 ms and a rate of 30 gives 33 ms. A rate of 0 throws
		// ArithmeticException on every frame. Above 1000 the step is 0 and a particle is emitted
		// every frame.
		int snowParticlesToAdd1 = (int) (currentTime / (1000 / snowScene1
				.getEmissionRate()));

		int snowParticlesToAdd2 = (int) (currentTime / (1000 / snowScene2
				.getEmissionRate()));

		int snowParticlesToAdd3 = (int) (currentTime / (1000 / snowScene3
				.getEmissionRate()));

		// A layer that is behind by several steps still gets one particle this frame. With a 50 ms
		// step at 260 ms elapsed, toAdd is 5, so a count of 2 becomes 3 and the rest follow on
		// later frames.
		if (snowParticlesToAdd1 - snowCount1 >= 1) {
			snowCount1++;
			addParticle(-0.02f, snowScene1.getParticleSystem(), 20f, 30f, snowScene1.getSpeed());
		}

		if (snowParticlesToAdd2 - snowCount2 >= 1) {
			snowCount2++;
			addParticle(-0.02f, snowScene2.getParticleSystem(), 20f, 40f, snowScene2.getSpeed());
		}

		if (snowParticlesToAdd3 - snowCount3 >= 1) {
			snowCount3++;
			// Layer three gets the largest sizes, 60 to 120, against 20 to 30 and 20 to 40 for
			// layers one and two; all three start at a random x in [-1, 1] at height shooterY.
			addParticle(-0.02f, snowScene3.getParticleSystem(), 60f, 120f, snowScene3.getSpeed());
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The base call comes first so the clear color and globalStartTime are set before the
		// three scenes initialize.
		super.onSurfaceCreated(gl, config);
		snowScene1.init();
		snowScene2.init();
		snowScene3.init();
	}

	/**
	 * Resets all three counts together; any count left above the step total from a newer
	 * reStartTime holds that layer's emission until the elapsed time catches up.
	 */
	@Override
	public void clearCount() {
		snowCount1 = 0;
		snowCount2 = 0;
		snowCount3 = 0;
	}

	@Override
	protected void drawParticles(float[] viewMatrix, float currentTime) {
		// Drawn in layer order, though with GL_ONE, GL_ONE additive blending the result does not
		// depend on the order.
		snowScene1.draw(viewMatrix, currentTime);
		snowScene2.draw(viewMatrix, currentTime);
		snowScene3.draw(viewMatrix, currentTime);
	}

}
