/*
 * The UI thread only sets flags under mLock and calls notifyAll, while a thread created for each
 * available SurfaceTexture does the rendering. Each loop pass runs under the lock first: it drops
 * the context if a pause asked for it, then waits for an event, a requested frame or continuous
 * mode. It then takes one queued event, or copies the size and clears the request flags. Outside
 * the lock it builds EGL when needed and calls the renderer. setRenderer, and any custom factory
 * or chooser set before it, must come before onSurfaceTextureAvailable, because only that callback
 * starts a thread.
 */
package com.vivo.videoshortprocess;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import app.util.EngineLog;

/**
 * A TextureView that renders like a GLSurfaceView: a GL thread owns an EGL14 context and window
 * surface on the view's SurfaceTexture and calls the Renderer. The thread lives as long as the
 * surface; onPause drops the EGL context (the renderer gets onSurfaceDestroyed) and onResume
 * creates it again (onSurfaceCreated and onSurfaceChanged follow). In RENDERMODE_WHEN_DIRTY a frame
 * is drawn per requestRender. Events queued while no GL thread exists run at once on the caller.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "GLTextureView";
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /** Guards every field below that the GL thread reads. */
    private final Object mLock = new Object();
    /**
     * Runnables in FIFO order for the GL thread. One is taken per loop pass, ahead of any frame.
     */
    private final ArrayList<Runnable> mEventQueue = new ArrayList<>();
    /**
     * Non-null from onSurfaceTextureAvailable (with a renderer set) until
     * onSurfaceTextureDestroyed. queueEvent uses it to choose between queuing and running at once.
     */
    private GLThread mGLThread;
    private Renderer mRenderer;
    private EGLContextFactory mEGLContextFactory;
    private EGLConfigChooser mEGLConfigChooser;
    /**
     * Read only by setRenderer, so it must be set before that call to reach the default factory.
     */
    private int mEGLContextClientVersion = 2;
    private int mRenderMode = RENDERMODE_CONTINUOUSLY;
    /**
     * While true, no frames are drawn, but queued events still wake the thread and run.
     */
    private boolean mPaused;
    // Set by onPause and taken by the GL thread, so a pause drops the context even when a resume
    // follows before the thread wakes.
    private boolean mDropContext;
    /**
     * Starts true so the first pass draws a frame even in RENDERMODE_WHEN_DIRTY. The GL thread
     * clears it each time it takes a frame pass.
     */
    private boolean mRequestRender = true;
    /**
     * Tells the GL thread to call onSurfaceChanged. It is cleared together with mRequestRender
     * when a frame pass copies mWidth and mHeight.
     */
    private boolean mSizeChanged = true;
    private int mWidth;
    private int mHeight;

    public GLTextureView(Context context) {
        super(context);
        // The view listens to its own SurfaceTexture; the GL thread is started and ended from
        // those callbacks.
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        mEGLContextClientVersion = version;
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
        mEGLContextFactory = factory;
    }

    public void setEGLConfigChooser(EGLConfigChooser configChooser) {
        mEGLConfigChooser = configChooser;
    }

    /**
     * Without a factory or chooser set before, an RGBA 8888, 16-bit depth ES context of the client
     * version is used.
     */
    public void setRenderer(Renderer renderer) {
        // The factory and chooser are filled in only when absent, so custom ones must be set
        // before this call.
        if (mEGLContextFactory == null) {
            mEGLContextFactory = new GLES20ContextFactory(mEGLContextClientVersion);
        }
        if (mEGLConfigChooser == null) {
            mEGLConfigChooser = new GLES20ConfigChooser(8, 8, 8, 8, 16, 0);
        }
        mRenderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        synchronized (mLock) {
            mRenderMode = renderMode;
            // Waking the thread lets a switch to RENDERMODE_CONTINUOUSLY start drawing without a
            // requestRender.
            mLock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (mLock) {
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    public void queueEvent(Runnable r) {
        synchronized (mLock) {
            if (mGLThread != null) {
                mEventQueue.add(r);
                mLock.notifyAll();
                return;
            }
        }
        // Runs on the caller's thread after the lock is released, with no EGL context of this view
        // current.
        r.run();
    }

    public void onPause() {
        synchronized (mLock) {
            mPaused = true;
            mDropContext = true;
            mLock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (mLock) {
            mPaused = false;
            // Forces one frame after resume, so in RENDERMODE_WHEN_DIRTY the recreated context
            // still gets onSurfaceCreated, onSurfaceChanged and a draw.
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            mRequestRender = true;
            // Without a renderer no thread starts, and none starts later for this surface; the
            // size and flags are still recorded.
            if (mRenderer != null) {
                // No notify is needed because the new thread reads the flags before its first
                // wait.
                mGLThread = new GLThread(surface);
                mGLThread.start();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            mRequestRender = true;
            mLock.notifyAll();
        }
    }

    /**
     * Ends the GL thread and waits for it, so nothing draws into the released texture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread thread;
        synchronized (mLock) {
            // Clearing mGLThread first makes later queueEvent calls run inline. mExited is set
            // under the lock, and the thread checks it after every wait.
            thread = mGLThread;
            mGLThread = null;
            if (thread != null) {
                thread.mExited = true;
                mLock.notifyAll();
            }
        }
        // Skips the join when the GL thread itself triggers destruction, since a thread joining
        // itself never returns.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Returning true tells TextureView to release the SurfaceTexture itself once this returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture mSurfaceTexture;
        /**
         * Written by the UI thread and read by this thread, both under mLock.
         */
        private boolean mExited;
        /**
         * These handles are used only on this thread. EGL_NO_CONTEXT in mEGLContext means
         * createEgl must run before the next frame.
         */
        private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

        GLThread(SurfaceTexture surfaceTexture) {
            super(TAG);
            mSurfaceTexture = surfaceTexture;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Runnable event = null;
                    boolean sizeChanged;
                    int width;
                    int height;
                    synchronized (mLock) {
                        // Releasing before the wait means a pause calls onSurfaceDestroyed and
                        // frees the context even if the thread then sleeps. The renderer callback
                        // runs with mLock held.
                        dropContextIfPaused();
                        // Waits while not exiting with an empty queue and either paused or with
                        // nothing to draw. Example: in WHEN_DIRTY mode, not paused, with
                        // mRequestRender false, it sleeps until requestRender sets the flag, then
                        // draws one frame.
                        while (!mExited && mEventQueue.isEmpty()
                                && (mPaused || !(mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY))) {
                            mLock.wait();
                            dropContextIfPaused();
                        }
                        // Exit takes priority over queued events; any runnable still in
                        // mEventQueue is not run.
                        if (mExited) {
                            return;
                        }
                        if (!mEventQueue.isEmpty()) {
                            event = mEventQueue.remove(0);
                        }
                        sizeChanged = mSizeChanged;
                        width = mWidth;
                        height = mHeight;
                        // A pass that runs an event leaves both flags set, so a pending frame or
                        // size change is handled on a later pass.
                        if (event == null) {
                            mSizeChanged = false;
                            mRequestRender = false;
                        }
                    }
                    // Events run outside mLock. They may run before the first createEgl or after a
                    // pause released the context.
                    if (event != null) {
                        event.run();
                        continue;
                    }
                    // The context is created on the first frame and on the first frame after a
                    // pause dropped it. Forcing sizeChanged makes every onSurfaceCreated be
                    // followed by onSurfaceChanged.
                    if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
                        // A failed setup ends the thread; the finally block tears down whatever
                        // context was made.
                        if (!createEgl()) {
                            return;
                        }
                        sizeChanged = true;
                    }
                    if (sizeChanged) {
                        mRenderer.onSurfaceChanged(null, width, height);
                    }
                    // The buffers are swapped only when the renderer returns true; otherwise
                    // nothing new is shown for this pass.
                    if (mRenderer.onDrawFrame(null)) {
                        EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during mLock.wait ends the loop; EGL is still released in finally.
                EngineLog.warning(TAG, "GL thread interrupted");
            } finally {
                // Runs on every exit path, so the context and surface are destroyed on the thread
                // that made them current.
                releaseEgl();
            }
        }

        /**
         * Called with mLock held: releases the context once for each pause.
         */
        private void dropContextIfPaused() {
            if (mDropContext) {
                mDropContext = false;
                releaseEgl();
            }
        }

        /**
         * Makes a context and window surface current on this thread, then tells the renderer.
         */
        private boolean createEgl() {
            mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // eglInitialize writes the major and minor version into two separate arrays at offsets
            // 0 and 1; neither value is read.
            if (mEGLDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mEGLDisplay, new int[2], 0, new int[2], 1)) {
                EngineLog.error(TAG, "eglInitialize failed: " + EGL14.eglGetError());
                return false;
            }
            EGLConfig config = mEGLConfigChooser.chooseConfig(mEGLDisplay);
            // A null config skips the factory. A null or EGL_NO_CONTEXT result is then stored as
            // EGL_NO_CONTEXT, so the frame loop and releaseEgl see no context.
            mEGLContext = config == null ? null : mEGLContextFactory.createContext(mEGLDisplay, config);
            if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT) {
                mEGLContext = EGL14.EGL_NO_CONTEXT;
                EngineLog.error(TAG, "createContext failed: " + EGL14.eglGetError());
                return false;
            }
            // The window surface uses the same config as the context, on the view's
            // SurfaceTexture; EGL_NONE alone means no extra attributes.
            mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, config, mSurfaceTexture, new int[] {EGL14.EGL_NONE}, 0);
            if (mEGLSurface == null || mEGLSurface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
                EngineLog.error(TAG, "window surface failed: " + EGL14.eglGetError());
                return false;
            }
            // The renderer is told only after the context is current on this thread, so it can
            // create GL objects here.
            mRenderer.onSurfaceCreated(null, null);
            return true;
        }

        private void releaseEgl() {
            // With no context there is nothing to release, so a call after a pause has already
            // released does nothing.
            if (mEGLContext == EGL14.EGL_NO_CONTEXT) {
                return;
            }
            // The renderer is told first, while the context can still be current, so it can delete
            // its GL objects.
            mRenderer.onSurfaceDestroyed();
            // Unbinding first lets EGL free the surface and context at once instead of deferring
            // it while they are current.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEGLSurface != null && mEGLSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            }
            mEGLContextFactory.destroyContext(mEGLDisplay, mEGLContext);
            // Resetting the handles makes the next frame pass call createEgl again.
            mEGLSurface = EGL14.EGL_NO_SURFACE;
            mEGLContext = EGL14.EGL_NO_CONTEXT;
        }
    }

    /**
     * Called on the GL thread. GL10 and EGLConfig are passed as null: the context is EGL14's and
     * GLES20 is called directly.
     */
    public interface Renderer {
        /**
         * Called after every new context, including each rebuild on the first frame after a pause.
         */
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        /**
         * Returns true when the frame should be shown (buffers swapped).
         */
        boolean onDrawFrame(GL10 gl);

        /**
         * Called on the GL thread before the context is destroyed. When a pause triggers it, mLock
         * is held.
         */
        void onSurfaceDestroyed();
    }

    public interface EGLContextFactory {
        EGLContext createContext(EGLDisplay display, EGLConfig config);

        void destroyContext(EGLDisplay display, EGLContext context);
    }

    public interface EGLConfigChooser {
        EGLConfig chooseConfig(EGLDisplay display);
    }
}
