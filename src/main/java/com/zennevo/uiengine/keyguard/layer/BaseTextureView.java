/*
 * Draws a transparent TextureView with OpenGL ES from a separate HandlerThread that owns the EGL
 * display, context and window surface. Each new SurfaceTexture is handed to a fresh BaseGLThread
 * built around the current BaseRender, so the render outlives threads while EGL state lives and
 * dies with one surface. Subclasses supply the render, the thread and its drawFrame and
 * interceptsDraw. The loop in run draws about every 15 ms while its rendering flag is set, and
 * otherwise blocks on the static RENDER_LOCK shared by every instance. Pausing clears the flag,
 * and destroying the surface marks the thread destroyed, wakes it and tears down EGL.
 */
package com.zennevo.uiengine.keyguard.layer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.zennevo.uiengine.keyguard.parallax.StateChangeListener;

import app.core.EngineWidgetRoot;
import app.graphics.TouchListener;
import app.util.EngineLog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

/**
 * R is the render kept across surfaces; T is the thread type that initGlThread builds around it,
 * which can happen several times for one view.
 */
public abstract class BaseTextureView<R extends BaseTextureView.BaseRender, T extends BaseTextureView.BaseGLThread<R>> extends TextureView implements TextureView.SurfaceTextureListener, StateChangeListener, TouchListener {
    public static final String TAG = "Layer-BaseTextureView";
    /**
     * Static, so one lock serves the GL threads of all views; notifyAll on it wakes every waiting
     * thread, and each re-checks its own flags before drawing or waiting again.
     */
    public static final Object RENDER_LOCK = new Object();
    protected SurfaceTexture mSurfaceTexture;
    protected T mGlThread;
    protected EngineWidgetRoot mEngineWidgetRoot;
    /**
     * Starts true and is set true again by onPause; nothing in this class sets it false.
     */
    public boolean isPause = true;
    /**
     * mWidth and mHeight hold the display size in pixels, filled by getWindowWH.
     */
    private int mWidth;
    private int mHeight;

    public BaseTextureView(Context context, EngineWidgetRoot root, Element element) {
        super(context);
        mEngineWidgetRoot = root;
        setOpaque(false);
        setSurfaceTextureListener(this);
        // init() runs before the render and thread factories, so subclasses can set up fields that
        // those factories use.
        init();
        // This first thread is never started; it only holds the render, so getRender() works
        // before a surface exists.
        mGlThread = initGlThread(initGlRender());
    }

    public abstract void init();

    public abstract R initGlRender();

    public abstract T initGlThread(R render);

    /**
     * The view keeps no render field of its own, so the result is null whenever the thread or its
     * render is null.
     */
    public R getRender() {
        if (null == mGlThread) {
            return null;
        } else {
            return mGlThread.getRender();
        }
    }

    /**
     * Prefers the default display's metrics from WindowManager and falls back to the resources'
     * DisplayMetrics when the service is missing.
     */
    public void getWindowWH() {
        WindowManager wm = (WindowManager) mEngineWidgetRoot.getEngineContext().
                getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            mWidth = metrics.widthPixels;
            mHeight = metrics.heightPixels;
        } else {
            DisplayMetrics metrics = mEngineWidgetRoot.getEngineContext().getResources().getDisplayMetrics();
            mWidth = metrics.widthPixels;
            mHeight = metrics.heightPixels;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        EngineLog.info(TAG, "OnSurfaceTextureAvailable");
        mSurfaceTexture = surfaceTexture;
        if (getRender() != null) {
            getWindowWH();
            // The viewport takes the texture size passed to this callback, not the display size
            // just read into mWidth and mHeight.
            getRender().setViewPort(width, height);
        }
        // A Java thread can be started only once, so each surface gets a new thread, which reuses
        // the render read from the previous one.
        mGlThread = initGlThread(getRender());
        // The texture must be set before start(), because initThread on the new thread throws if
        // it is null.
        mGlThread.setSurfaceTexture(mSurfaceTexture);
        mGlThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (getRender() != null) {
            getRender().setViewPort(width, height);
        }
    }

    public abstract boolean isDisable();

    /**
     * Clearing the rendering flag makes the loop stop drawing; the surface's GL thread then ends
     * and releases its EGL objects, while the render stays for the thread of the next surface.
     * Returning true tells TextureView that nothing more is drawn into this texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        surfaceTexture.release();
        mGlThread.getIsRendering().set(false);
        R render = getRender();
        // destroyGL only calls destroy() on a non-null render, so detaching it here is what keeps
        // it alive for the next thread.
        mGlThread.setRender(null);
        // clearGL runs here on the calling thread and again in the GL thread's finally block as
        // that thread exits.
        mGlThread.destroyGL();
        mGlThread = initGlThread(render);
        return true;
    }


    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public abstract boolean isTouched(float x, float y);

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        EngineLog.debug(TAG, "onResume");
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        EngineLog.debug(TAG, "onPause");
        setVisibility(View.GONE);
        isPause = true;
        // Drawing resumes only once this flag is true again and RENDER_LOCK is notified.
        mGlThread.getIsRendering().set(false);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onTouchDown(float posX, float posY) {

    }

    public void onTouchUp(float posX, float posY) {

    }

    public void onDoubleDown() {
    }

    public void onClick() {
    }

    public void onTouchCancel(float posX, float posY) {

    }

    @Override
    public void onTouchMove(float posX, float posY) {

    }

    /**
     * Holds one surface's EGL objects and runs its draw loop; the wrapped render can be detached
     * with setRender(null) and handed to the next thread.
     */
    public abstract static class BaseGLThread<R extends BaseRender> extends HandlerThread {
        public static final String TAG = "Layer-BaseGLThread";
        private EGLContext mEGLContext = null;
        private EGLDisplay mEGLDisplay = null;
        private EGLSurface mEGLSurface = null;
        private R mRender;
        private SurfaceTexture mSurfaceTexture;
        private AtomicBoolean mIsRendering;
        /**
         * Volatile because destroyGL sets it from another thread; once it is true the loop never
         * draws again and returns at its next check under the lock.
         */
        private volatile boolean mIsDestroyed;

        public BaseGLThread(R render) {
            super("GLThread");
            mRender = render;
            // Starts true, so drawing begins as soon as initThread succeeds.
            mIsRendering = new AtomicBoolean(true);
        }

        public EGLContext getEGLContext() {
            return mEGLContext;
        }

        public void setEGLContext(EGLContext mEGLContext) {
            this.mEGLContext = mEGLContext;
        }

        public EGLDisplay getEGLDisplay() {
            return mEGLDisplay;
        }

        public void setEGLDisplay(EGLDisplay mEGLDisplay) {
            this.mEGLDisplay = mEGLDisplay;
        }

        public EGLSurface getEGLSurface() {
            return mEGLSurface;
        }

        public void setEGLSurface(EGLSurface mEGLSurface) {
            this.mEGLSurface = mEGLSurface;
        }

        public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
            this.mSurfaceTexture = surfaceTexture;
        }

        public AtomicBoolean getIsRendering() {
            // Replaces a null flag with a false one, which only happens after
            // setIsRendering(null), so callers never get null.
            if (mIsRendering == null) {
                mIsRendering = new AtomicBoolean(false);
            }
            return mIsRendering;
        }

        public void setIsRendering(AtomicBoolean mIsRendering) {
            this.mIsRendering = mIsRendering;
        }

        public R getRender() {
            return mRender;
        }

        public void setRender(R mRender) {
            this.mRender = mRender;
        }

        @Override
        public void run() {
            // Without a render nothing is initialized, and the thread ends before touching EGL.
            if (mRender == null) {
                EngineLog.warning("Layer-BaseTextureView", "GL Render is null!");
                return;
            }
            try {
                initThread();
            } catch (Throwable e) {
                EngineLog.warning("Layer-BaseTextureView", "" + e.getMessage());
                return;
            }

            try {
                // Render while enabled and not destroyed; otherwise wait on the shared lock until
                // woken or destroyed
                while (true) {
                    if (!mIsDestroyed && mIsRendering != null && mIsRendering.get() && !interceptsDraw()) {
                        drawFrame();
                        try {
                            // The 15 ms sleep caps the loop near 66 frames per second (1000 / 15)
                            // before draw time is added; an interrupt here is only logged and the
                            // loop goes on.
                            Thread.sleep(15);
                        } catch (Throwable e) {
                            EngineLog.error("Layer-BaseTextureView", "" + e.getMessage());
                        }
                        continue;
                    }
                    // The destroyed check and the wait share the lock with destroyGL, so a destroy
                    // cannot land between them and be missed.
                    synchronized (RENDER_LOCK) {
                        if (mIsDestroyed) {
                            EngineLog.warning("ParallaxTextureView", "EGL  mIsDestroyed");
                            return;
                        } else {
                            EngineLog.warning("ParallaxTextureView", "EGL  wait");
                            // An InterruptedException from wait leaves the loop through the catch
                            // below, and clearGL still runs.
                            RENDER_LOCK.wait();
                        }
                    }
                }
            } catch (Exception e) {
                EngineLog.warning("Layer-BaseTextureView", "" + e.getMessage());
            } finally {
                clearGL();
            }
        }

        /**
         * Must run on this thread, because eglMakeCurrent binds the context to the calling thread
         * and later GL calls in drawFrame need it current.
         */
        private void initThread() {
            if (mSurfaceTexture == null) {
                throw new FUITextureException("SurfaceTexture is Null!");
            }
            EngineLog.info("Layer-BaseTextureView", "Init GLThread");

            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new FUITextureException("EGL getDisplay failure");
            }
            boolean flag = EGL14.eglInitialize(mEGLDisplay, null, 0, null, 0);
            if (!flag) {
                throw new FUITextureException("EGL initialize failure");
            }
            int config_size = 1;
            EGLConfig[] eglConfigs = new EGLConfig[config_size];
            // Asks for RGBA 8888 with a 16-bit depth buffer, no stencil and ES 2 rendering; only
            // the first matching config is kept.
            int[] attr = {EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,//指定 RENDERABLE_TYPE 为 OpenGL ES 2.0
                    EGL14.EGL_NONE};
            EGL14.eglChooseConfig(mEGLDisplay, attr, 0, eglConfigs, 0,
                    config_size, new int[1], 0);
            int[] ctxAttr = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // Passing EGL_NO_CONTEXT as the share context means GL objects from an earlier
            // thread's context are not visible in this one.
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, eglConfigs[0],
                    EGL14.EGL_NO_CONTEXT,
                    ctxAttr, 0);
            if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
                throw new FUITextureException("EGL getEGLContext failure");
            }
            int[] surfaceAttr = {
                    EGL14.EGL_NONE
            };
            // The window surface draws into the view's SurfaceTexture, so buffers swapped on it
            // appear in this TextureView.
            mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay,
                    eglConfigs[0], mSurfaceTexture,
                    surfaceAttr, 0);
            if (mEGLSurface == EGL14.EGL_NO_SURFACE) {
                throw new FUITextureException("EGL getEGLSurface failure");
            }
            flag = EGL14.eglMakeCurrent(mEGLDisplay,
                    mEGLSurface,
                    mEGLSurface,
                    mEGLContext);
            if (!flag) {
                throw new FUITextureException("EGL makeCurrent failure");
            }

            // 清理画布
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            // glClear runs before this call, so that first clear uses the new context's initial
            // clear color; opaque black applies only to later clears.
            GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
            // initRender comes last, with the context already current on this thread.
            mRender.initRender();
        }

        public abstract void drawFrame();

        public abstract boolean interceptsDraw();

        /**
         * Can be called from another thread: it sets the flag and wakes all waiters under
         * RENDER_LOCK, then releases the EGL objects and destroys the render if one is still
         * attached.
         */
        public void destroyGL() {
            synchronized (RENDER_LOCK) {
                mIsDestroyed = true;
                try {
                    RENDER_LOCK.notifyAll();
                } catch (Exception e) {
                    EngineLog.errorWithThrowable(TAG, "destroyGL", e);
                }
            }
            clearGL();
            if (mRender != null) {
                mRender.destroy();
            }
        }

        /**
         * Resets the handles to the EGL_NO_ constants after destroying them, so the fields never
         * keep destroyed objects.
         */
        public void clearGL() {
            try {
                EngineLog.debug("Layer-BaseTextureView", "destroyGL");
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
                mEGLContext = EGL14.EGL_NO_CONTEXT;
                mEGLSurface = EGL14.EGL_NO_SURFACE;
                mEGLDisplay = EGL14.EGL_NO_DISPLAY;
            } catch (Exception e) {
                EngineLog.errorWithThrowable("Layer-BaseTextureView", "destroyGL failed!", e);
            }
        }
    }

    /**
     * setViewPort comes from the surface callbacks, initRender from initThread with the context
     * current, and destroy from destroyGL; calling drawFrame is left to thread subclasses.
     */
    public interface BaseRender {

        void setViewPort(int width, int height);

        void initRender();

        void drawFrame();

        void destroy();
    }

    /**
     * Signals an EGL setup failure in initThread; run catches it, logs the message and ends the
     * thread.
     */
    public static class FUITextureException extends RuntimeException {
        FUITextureException(String msg) {
            super(msg);
        }
    }
}
