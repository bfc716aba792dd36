/*
 * Builds one EGL attribute list from six minimum sizes when constructed and reuses it for every
 * chooseConfig call.
 */
package com.vivo.videoshortprocess;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

/**
 * Picks the first ES 2 renderable EGL config with at least the given channel, depth and stencil
 * sizes, or null when none matches.
 */
public class GLES20ConfigChooser implements GLTextureView.EGLConfigChooser {
    private final int[] mAttributes;

    public GLES20ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        // Pairs of key and value closed by EGL_NONE. eglChooseConfig treats the sizes as minimums,
        // and the renderable-type bit limits matches to ES 2 capable configs.
        mAttributes = new int[] {
                EGL14.EGL_RED_SIZE, red,
                EGL14.EGL_GREEN_SIZE, green,
                EGL14.EGL_BLUE_SIZE, blue,
                EGL14.EGL_ALPHA_SIZE, alpha,
                EGL14.EGL_DEPTH_SIZE, depth,
                EGL14.EGL_STENCIL_SIZE, stencil,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE};
    }

    @Override
    public EGLConfig chooseConfig(EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config. A false return or a count of zero both mean no match, so
        // the unfilled array slot is never returned.
        if (!EGL14.eglChooseConfig(display, mAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return null;
        }
        return configs[0];
    }
}
