/*
 * Gives empty renderer callbacks and an empty touch-drag hook, so subclasses override only what
 * they use.
 */
package com.zennevo.uiengine.keyguard.opengl.render;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderBase implements GLSurfaceView.Renderer {

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

	}

	@Override
	public void onDrawFrame(GL10 gl) {

	}

	/**
	 * Does nothing here; ParticleHandRender overrides it to emit particles.
	 */
	public void handleTouchDrag(float x, float y) {

	}
}
