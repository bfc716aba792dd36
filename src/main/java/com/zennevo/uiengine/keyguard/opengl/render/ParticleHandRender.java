/*
 * Builds two finger-following particle layers from the attributes of one XML element and lets
 * ParticleRender drive them. The scenes are initialized in onSurfaceCreated, after the base call
 * sets the clear color and starts the particle clock. Both are drawn each frame inside the base
 * class's additive blend. addParticles is not overridden, so nothing spawns on its own; particles
 * appear only when handleTouchDrag feeds a drag point into each layer.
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
 * 用户手指随动产生的粒子特效，其相关的粒子参数如下：
 * <br>particleFollow1</br>  
 * <br>particleFollow1_ReleaseFrequency</br>
 * <br>particleFollow1_speed</br>
 * <br>particleFollow1_Num</br>
 *
 */
public class ParticleHandRender extends ParticleRender {

	private static final String TAG="ParticleHandRender";
	
	public static final String PARTICLE_HAND_ONE="particleFollow1";
	public static final String PARTICLE_HAND_ONE_RELEASE_FREQUENCY="particleFollow1_ReleaseFrequency";
	public static final String PARTICLE_HAND_ONE_SPEED="particleFollow1_speed";
	public static final String PARTICLE_HAND_ONE_NUM="particleFollow1_Num";
	
	public static final String PARTICLE_HAND_TWO="particleFollow2";
	public static final String PARTICLE_HAND_TWO_RELEASE_FREQUENCY="particleFollow2_ReleaseFrequency";
	public static final String PARTICLE_HAND_TWO_SPEED="particleFollow2_speed";
	public static final String PARTICLE_HAND_TWO_NUM="particleFollow2_Num";
	 
	private Bitmap bitmapParticleImg1;
	private int particle1Rate;
	private float particle1Speed;
	private int particle1Num;
	private ParticleScene particleHandScene1; 
	
	private Bitmap bitmapParticleImg2;
	private int particle2Rate;
	private float particle2Speed;
	private int particle2Num;
	private ParticleScene particleHandScene2; 
	
	
	
	
	/**
	 * Casting node to Element throws ClassCastException for other node types, and a non-numeric
	 * attribute makes valueOf throw NumberFormatException, so a bad layout aborts construction.
	 */
	public ParticleHandRender(EngineWidgetRoot view,Node node) {
		super( view.getEngineContext());
		Element element=(Element) node;
		
		bitmapParticleImg1 = view.getResourceManager().generateBitmap(
				element.getAttribute(PARTICLE_HAND_ONE));
		particle1Rate=Integer.valueOf(element.getAttribute(PARTICLE_HAND_ONE_RELEASE_FREQUENCY));
		particle1Speed=Float.valueOf(element.getAttribute(PARTICLE_HAND_ONE_SPEED));
		particle1Num=Integer.valueOf(element.getAttribute(PARTICLE_HAND_ONE_NUM));		
		// Uses mContext, which the super constructor has already set; layer two is built the same
		// way from the particleFollow2 attributes.
		particleHandScene1=new ParticleScene(mContext, particle1Num, particle1Rate, particle1Speed, bitmapParticleImg1, GLConstants.TYPE_GL_PARTICLE_HAND_EFFECT);
		
		bitmapParticleImg2=view.getResourceManager().generateBitmap(
				element.getAttribute(PARTICLE_HAND_TWO));
		particle2Rate=Integer.valueOf(element.getAttribute(PARTICLE_HAND_TWO_RELEASE_FREQUENCY));
		particle2Speed=Float.valueOf(element.getAttribute(PARTICLE_HAND_TWO_SPEED));
		particle2Num=Integer.valueOf(element.getAttribute(PARTICLE_HAND_TWO_NUM));
		particleHandScene2=new ParticleScene(mContext, particle2Num, particle2Rate, particle2Speed, bitmapParticleImg2, GLConstants.TYPE_GL_PARTICLE_HAND_EFFECT);
	}

	

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs first so the clear color and globalStartTime are in place before the scenes
		// initialize.
		super.onSurfaceCreated(gl, config);
		
		particleHandScene1.init();
		particleHandScene2.init();
	}



	/**
	 * 内部具体实现的方法 ，绘制具体的粒子效果，方法名称为 {@link ParticleRender#draw}的协助方法。
	 * @param viewMatrix 视图矩阵
	 * @param currentTime 当前系统时间
	 */
	@Override
	protected void drawParticles(float[] viewMatrix, float currentTime) {
		particleHandScene1.draw(viewMatrix, currentTime);
		particleHandScene2.draw(viewMatrix, currentTime);
	}

	@Override
	public void handleTouchDrag(float x, float y) {
		// The ReleaseFrequency value is passed as the particle count and the speed as the
		// shooter's speed variance. A frequency of 3 therefore emits 3 particles per layer, 6 in
		// all, on every drag call, and x and y go in unchanged as the emission point.
		addParticleForHandFollow(x, y, particleHandScene1.getParticleSystem(),
				particle1Speed,particle1Rate);
		
		addParticleForHandFollow(x, y, particleHandScene2.getParticleSystem(),
				particle2Speed,particle2Rate);
	}

	

}
