package com.zennevo.uiengine.keyguard.opengl.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.zennevo.uiengine.keyguard.opengl.render.ParticleRender;

/**
 * Translucent GL surface on top of the lock screen that draws one particle effect (snow, rain or
 * finger-follow) continuously with an OpenGL ES 2 context.
 */
@SuppressLint("ViewConstructor")
public class KeyguardGLView extends GLSurfaceView {
	private final ParticleRender mRender;

	public KeyguardGLView(Context context, ParticleRender render) {
		super(context);
		mRender = render;
		setEGLContextClientVersion(2);
		// 8-bit alpha and a translucent holder: only the particles cover the keyguard below.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);
		setRenderer(render);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	public ParticleRender getRenderer() {
		return mRender;
	}
}
