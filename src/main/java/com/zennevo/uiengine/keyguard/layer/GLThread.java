/*
 * Drives a MultiLayerView.GLRenderImp: each frame applies a pending source change, draws, then
 * swaps buffers, and a per-thread flag can hold drawing.
 */
package com.zennevo.uiengine.keyguard.layer;

import android.opengl.EGL14;

import java.util.concurrent.atomic.AtomicBoolean;

public class GLThread extends BaseTextureView.BaseGLThread<MultiLayerView.GLRenderImp> {
    private static final String TAG = "Layer-GLThread";
    private final AtomicBoolean mIsIntercepts = new AtomicBoolean(false);
    /**
     * Static, so one request is shared by every GLThread; the first thread to draw consumes it and
     * resets it.
     */
    public static AtomicBoolean mIsChangeSource = new AtomicBoolean(false);

    public GLThread(MultiLayerView.GLRenderImp render) {
        super(render);
    }

    @Override
    public void drawFrame() {
        if (mIsChangeSource != null && mIsChangeSource.get() && getRender() != null) {
            getRender().changeSource();
            mIsChangeSource.set(false);
        }
        if (getRender() != null) {
            getRender().drawFrame();
        }
        EGL14.eglSwapBuffers(getEGLDisplay(), getEGLSurface());
    }

    @Override
    public boolean interceptsDraw() {
        return mIsIntercepts.get();
    }

    /**
     * Setting this true sends the loop to wait; after it is cleared, drawing resumes only once
     * RENDER_LOCK is notified.
     */
    public void setIsIntercepts(boolean isIntercepts) {
        mIsIntercepts.set(isIntercepts);
    }
}
