/*
 * A GLTextureView for lock-screen drawing that hands the whole GL lifecycle to a caller-supplied
 * GLTextureViewCallback. init installs a GLES20 context factory, a config chooser and a non-opaque
 * surface, then sets a renderer that forwards each created, changed, draw and destroyed event to
 * the callback and draws only on request. init takes effect only once per view; onPause also
 * cancels the timer when one is set.
 */
package com.vivo.videoshortprocess;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.EngineLog;

public class LockScreenGLTextureView extends GLTextureView {
    private static final String TAG = "LockScreenGLTextureView";

    /**
     * Checked for null before every forward, so a null callback turns every event into a no-op.
     */
    private GLTextureViewCallback mCallBack = null;
    private Timer mTimer = null;
    private int mUpdateRate = 60;
    /**
     * Set at the end of init; once true, later init calls only log a warning and keep the first
     * callback and rate.
     */
    private boolean mIsInit = false;

    public LockScreenGLTextureView(Context context) {
        super(context);
    }

    public LockScreenGLTextureView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void init(Context context, GLTextureViewCallback callback, int updateRate){
        if (mIsInit) {
            EngineLog.warning(TAG, "Multiple init");
            return;
        }

        mCallBack = callback;
        // A rate of 0 or below falls back to 60. For example, 0 gives 60 and 30 gives 30.
        if (updateRate <= 0) {
            mUpdateRate = 60;
        } else {
            mUpdateRate = updateRate;
        }

        GLES20ContextFactory pContextFactory = new GLES20ContextFactory();
        GLES20ConfigChooser pEGLConfigChooser = new GLES20ConfigChooser(8, 8, 8, 8, 16, 0);

        setEGLContextFactory(pContextFactory);
        // A non-opaque TextureView lets the content behind it show through wherever the GL output
        // is transparent.
        this.setOpaque(false);
        setEGLConfigChooser(pEGLConfigChooser);
        // 设置Renderer到GLTextureView

        setRenderer(new GLTextureView.Renderer() {
            public boolean onDrawFrame(GL10 gl) {
                if (mCallBack != null) {
                    mCallBack.onDrawFrame();
                }
                return true;
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                if (mCallBack != null) {
                    mCallBack.onChanged(width, height);
                }
            }

            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                if (mCallBack != null) {
                    mCallBack.onCreated();
                }
            }

            public void onSurfaceDestroyed() {
                if (mCallBack != null) {
                    mCallBack.onDestroyed();
                }
            }
        });

        // 只有在绘制数据改变时才绘制view
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        mIsInit = true;
    }

    public void onPause() {
        super.onPause();

        // After cancelling, the field is cleared so the null check skips this step on the next
        // onPause.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void onResume() {
        super.onResume();
    }

    public interface GLTextureViewCallback {
        void onChanged(int width, int height);

        void onCreated();

        void onDestroyed();

        void onDrawFrame();
    }


}
