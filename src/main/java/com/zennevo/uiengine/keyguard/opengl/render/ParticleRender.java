package com.zennevo.uiengine.keyguard.opengl.render;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zennevo.uiengine.keyguard.opengl.object.Geometry;
import com.zennevo.uiengine.keyguard.opengl.object.ParticleShooter;
import com.zennevo.uiengine.keyguard.opengl.object.ParticleSystem;
import com.zennevo.uiengine.keyguard.opengl.util.GLUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ParticleRender extends GLRenderBase{

	private final static String TAG = "ParticleRender";

	private final float[] viewMatrix = new float[16];// 模型视图矩阵

	private float shooterY;

	protected long globalStartTime;

	protected long reStartTime; // 重新开始的时间
	
	protected Context mContext;
	public ParticleRender(Context context){
		this.mContext=context;
	}


	private void draw() {
		// Seconds since onSurfaceCreated. addParticle stamps particles on this same clock, while
		// onDrawFrame's time is milliseconds on a different clock.
		float currentTime = (System.nanoTime() - globalStartTime)/1E09F;
		    
		// 将视图矩阵置为单位矩阵
		Matrix.setIdentityM(viewMatrix, 0);
		 
		
		//启用混合模式
		GLES20.glEnable(GLES20.GL_BLEND);
	 
		/*
		 * 指定混合函数，在启用混合模式后，要求还须指定设置源因子与目标因子的比例系数。
		 * 这里使用了两个设置为 GL_ONE的系数，同事再onSurfaceCreated 时 调用了 消除黑色背景的操作，即 GLES20.glClearColor(0f, 0f, 0f, 0f); 
		 * 放大亮色的区域，缩小暗色的区域，即设置、目标颜色傶过1时，颜色值会达到维当前的源颜色加目标颜色之和。
		 */
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE); 
		//开始绘制粒子
		drawParticles(viewMatrix, currentTime);
		//关闭混合模式
		GLES20.glDisable(GLES20.GL_BLEND);
		
	}

	/**
	 * 内部具体实现的方法 ，绘制具体的粒子效果，方法名称为 @see#draw的协助方法。
	 * @param viewMatrix 视图矩阵
	 * @param currentTime 当前系统时间
	 */
	protected void drawParticles(float[] viewMatrix, float currentTime) {
		
	}

	protected void addParticles(float currentTime) {
        
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {		
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

		globalStartTime = System.nanoTime();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// addParticles measures milliseconds from here, and subclass counters are compared against
		// it. If clearCount is not called too, emission pauses until the elapsed steps pass the
		// old counter.
		reStartTime = System.nanoTime();
		// addParticle spawns at this y, with x random in [-1, 1].
		shooterY = 1.05f;
		Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Milliseconds since onSurfaceChanged, used only for emission timing. draw computes its
		// own time in seconds.
		float currentTime = (System.nanoTime() - reStartTime)/1E06F;
		addParticles(currentTime); 
		draw();
	}

	public void clearCount() {

	}

	/**
	 * Emits one particle per call. The shooter's speedMod is fixed at 1 and speed goes to
	 * addParticles instead. With directionScale -0.02 the shooter vector is (r * -0.02, -0.005, 0),
	 * where r is in [-1, 1].
	 */
	protected void addParticle(float directionScale, ParticleSystem system, float minSize, float maxSize, float speed) {
		ParticleShooter shooter = generateShooter(
				GLUtils.generateRandomFloat(-1f, 1f), shooterY, directionScale, 1);
		float time=(System.nanoTime() - globalStartTime)/1E09F;
		shooter.addParticles(system, time, 1,GLUtils.generateRandomFloat(minSize, maxSize), speed);
	}

	/**
	 * 产生粒子的协助方法
	 */
	protected ParticleShooter generateShooter(float x, float y,
			float directionScale, float speedMod) {
		return new ParticleShooter(
				new Geometry.Point(x, y, 0f),// 发动起始点 
				new Geometry.Vector(GLUtils.generateRandomFloat(-1, 1f) * directionScale, directionScale / 4f, 0f),//发动方向和角度 
				Color.rgb(255, 255, 255),//产生的粒子的初始颜色 
				GLUtils.generateRandomFloat(10f, 30f),//粒子初始大小 
				speedMod//粒子移动速度 
		);
	}

	/**
	 * The direction points along +z only, and count particles are emitted per call.
	 */
	protected void addParticleForHandFollow(float x, float y,
			ParticleSystem system, float speedVariance, int count) {
		Geometry.Vector direction = new Geometry.Vector(0f, 0f, 0.5f);
		ParticleShooter shooter = new ParticleShooter(
				new Geometry.Point(x, y, 0f), direction, Color.rgb(0, 50, 5),
				5f, speedVariance);		 
	 
		float time = (System.nanoTime() - globalStartTime)/1E09F;
		shooter.addParticles(system,time, count,50f, 8f);
	 
	}
}
