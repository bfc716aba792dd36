/*
 * Creates a context with one client-version attribute and no shared context, and destroys contexts
 * through EGL14.
 */
package com.vivo.videoshortprocess;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * Creates the OpenGL ES contexts of a GLTextureView (client version 2 unless told otherwise).
 */
public class GLES20ContextFactory implements GLTextureView.EGLContextFactory {
    private final int mClientVersion;

    public GLES20ContextFactory() {
        this(2);
    }

    /**
     * GLTextureView.setRenderer uses this with its mEGLContextClientVersion when no factory was
     * set.
     */
    GLES20ContextFactory(int clientVersion) {
        mClientVersion = clientVersion;
    }

    @Override
    public EGLContext createContext(EGLDisplay display, EGLConfig config) {
        int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, mClientVersion, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT as the share context means no GL objects are shared. On failure EGL14
        // returns EGL_NO_CONTEXT, which createEgl checks along with null.
        return EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, attributes, 0);
    }

    @Override
    public void destroyContext(EGLDisplay display, EGLContext context) {
        EGL14.eglDestroyContext(display, context);
    }
}
