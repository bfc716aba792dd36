/*
 * Runs a layered parallax scene on a TextureView. A dedicated GL thread owns an EGL context on the
 * view's SurfaceTexture and keeps asking a ParallaxBaseRender to draw, while orientation-sensor
 * readings and touch drags push tilt and offset into that same renderer from other threads. init
 * must supply the renderer before parseElement turns LayerInfo elements into layers for it. The
 * shared isRendering flag and the static RENDER_LOCK tie the lifecycle to the GL loop: onPause
 * clears the flag so the loop blocks, onResume sets it and wakes the loop, and surface destruction
 * interrupts and joins the thread so GL is torn down first.
 */
package com.zennevo.uiengine.keyguard.parallax;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.HandlerThread;
import android.view.TextureView;

import app.core.EngineWidgetRoot;
import app.graphics.TouchListener;
import app.util.EngineLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static android.opengl.EGL14.*;

@SuppressLint("ViewConstructor")
public class ParallaxTextureView extends TextureView implements ParallaxViewInterface, SensorEventListener, TouchListener, StateChangeListener, TextureView.SurfaceTextureListener {

    public static final String TAG = "ParallaxTextureView";

    //线程互斥锁
    private static final Object RENDER_LOCK = new Object();
    /**
     * Set by the GL thread before it rechecks the flag under the lock and blocks. onResume calls
     * notifyAll only after this is true.
     */
    private volatile boolean waitingForResume;
    public Context mContext;
    protected EngineWidgetRoot mEngineWidgetRoot;
    /**
     * Filled in step with mLayerList by parseElement, so index i of both lists refers to the same
     * layer; both lists are handed to the renderer as they are.
     */
    public ArrayList<Bitmap> mBitmap = new ArrayList<>();
    public ArrayList<LayerInfo> mLayerList = new ArrayList<>();
    /**
     * Set by init. The GL thread, the sensor and touch callbacks and parseElement all dereference
     * it directly, so it must be set before any of them run.
     */
    public ParallaxBaseRender mRender;
    private SensorManager mSensorManager;
    private Sensor mAngleSensor;

    /**
     * 0 means tilt comes from the orientation sensor, which setControlMode and onResume then
     * register; any other value leaves the sensor unregistered. It starts at 1.
     */
    private int controlMode = 1;

    /**
     * Touch down point, and the latest drag offset measured from it, in the engine's touch
     * coordinates.
     */
    private float mDownX;
    private float mDownY;
    private float mMoveX;
    private float mMoveY;
    /**
     * Created when a surface first becomes available and set back to null after it is joined, so
     * each new surface gets a new thread.
     */
    private GLThread mGLThread;
    /**
     * Shared with the GL thread. True lets it draw; false makes it block on RENDER_LOCK until
     * onResume.
     */
    private AtomicBoolean isRendering;

    public ParallaxTextureView(Context context, Element element, EngineWidgetRoot engineWidgetRoot) {

        super(context);
        mContext = context;
        mEngineWidgetRoot = engineWidgetRoot;

        // 获取显示设备。
        eglGetDisplay(EGL_DEFAULT_DISPLAY);

        setSurfaceTextureListener(this);
        // Starts true, so the GL thread draws as soon as it is started.
        isRendering = new AtomicBoolean(true);
        // A non-opaque TextureView lets whatever lies beneath show through transparent pixels of
        // the rendered layers.
        setOpaque(false);
        // Registers this view for touch down and move positions through TouchListener.
        mEngineWidgetRoot.addTouchPositionListener(this);
    }

    /**
     * Registers for TYPE_ORIENTATION at game rate. Any throwable rolls the registration back
     * through unregisterSensor and returns false. When no SensorManager is obtained, it still
     * returns true without registering anything.
     */
    private boolean registerSensor() {
        try {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null) {
                mAngleSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);//旋转
                mSensorManager.registerListener(this, mAngleSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        } catch (Throwable e) {
            EngineLog.warning(TAG, "Registe sensor error:" + e.getLocalizedMessage());
            try {
                unregisterSensor();
            } catch (Exception e1) {
                EngineLog.warning(TAG, "Unregiste sensor error:" + e1.getLocalizedMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Only stores the renderer. It has to run before parseElement and before the surface appears,
     * because both hand work to mRender.
     */
    public boolean init(ParallaxBaseRender render) {

        try {
            mRender = render;
            return true;
        } catch (Throwable e) {
            EngineLog.info(TAG, "init error: " + e);
            return false;
        }
    }

    protected void initShaderParams() {

    }

    public boolean isDisable() {
        return false;
    }

    public boolean isTouched(float x, float y) {
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onClick() {

    }

    public void onDoubleDown() {

    }

    @Override
    public void onPause() {
        // The sensor is always dropped on pause; onResume re-registers it only in sensor mode.
        if (mSensorManager != null) {
            unregisterSensor();
        }
        setVisibility(GONE);
        if (isRendering != null) {
            // The GL loop sees false on its next pass and blocks on RENDER_LOCK instead of
            // drawing.
            isRendering.set(false);
        }
    }

    @Override
    public void onResume() {
        if (controlMode == 0) {
            registerSensor();
        }
        setVisibility(VISIBLE);
        if (isRendering != null) {
            isRendering.set(true);
            if (waitingForResume) {
                // RENDER_LOCK is static, so this wakes the waiting GL threads of every instance, not
                // only this one's.
                synchronized (RENDER_LOCK) {
                    RENDER_LOCK.notifyAll();
                }
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
            return;
        }
        mRender.setRotation(event.values[1], event.values[2]);

        requestLayout();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        EngineLog.info(TAG, "onSurfaceTextureAvailable");
        // Refreshes the renderer's window size and size-dependent state before the GL thread
        // starts; the width and height passed here are not used.
        if (mRender != null) {
            mRender.getWindowWH();
            mRender.onSurfaceChanged();
        }
        if (mGLThread == null) {
            // The thread receives the view's own isRendering object, so the view and the thread
            // share one flag.
            mGLThread = new GLThread(surface, isRendering);
        }
        mGLThread.start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        EngineLog.info(TAG, "onSurfaceTextureDestroyed");
        if (isRendering != null) {
            isRendering.set(false);
        }
        if (mGLThread != null) {
            // The GL thread destroys the render and releases EGL, and ends before the surface goes.
            mGLThread.interrupt();
            try {
                mGLThread.join();
            } catch (InterruptedException e) {
                EngineLog.error(TAG, "" + e.getMessage());
            }
        }
        // Cleared so that the next onSurfaceTextureAvailable builds a new thread.
        mGLThread = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The renderer recomputes from its stored size, not from the width and height passed here.
        EngineLog.info(TAG, "onSurfaceTextureSizeChanged");
        if (mRender != null) {
            mRender.onSurfaceChanged();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void onTouchCancel(float x, float y) {

    }

    @Override
    public void onTouchDown(float x, float y) {
        // Anchor for onTouchMove; every later move is measured from this point until the next
        // down.
        mDownX = x;
        mDownY = y;
    }

    @Override
    public void onTouchMove(float x, float y) {
        //将手指的移动跟mRender联动
        mMoveX = x-mDownX;
        mMoveY = y-mDownY;
        // The delta is measured from the down point, not from the previous move event.
        // Called on the engine's touch thread: the GL thread's loop draws the new translation.
        mRender.setTranslation(mMoveX, mMoveY);
    }

    public void onTouchUp(float x, float y) {

    }

    /**
     * mCount会改变render的值
     */
    @Override
    public boolean parseElement(Element element) {
        try {
            NodeList nodeList = element.getElementsByTagName("LayerInfo");
            if (nodeList != null) {
                int count = nodeList.getLength();
                for (int i = 0; i < count; i++) {
                    LayerInfo layerinfo = new LayerInfo(this, (Element) nodeList.item(i), mEngineWidgetRoot);
                    layerinfo.mIndex = i;
                    mLayerList.add(layerinfo);
                    mBitmap.add(layerinfo.mBitmap);
                }
                mRender.setBitmap(mBitmap);
                mRender.setCount(count);
                mRender.setLayerInfo(mLayerList);

                // Subclass hook; it runs only after the renderer already holds the bitmaps, the
                // count and the layer data.
                initShaderParams();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            EngineLog.info(TAG, "parseElement error: " + e);
            return false;
        }
    }


    /**
     * Registers or drops the sensor at once, then records the mode that onResume checks.
     */
    public void setControlMode(int mode){
        if(mode==0){
            registerSensor();
        }else{
            unregisterSensor();
        }
        controlMode = mode;
    }

    /**
     * unregisterListener(this) detaches this listener from every sensor it was registered for; it
     * does nothing when no SensorManager was obtained.
     */
    public void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mAngleSensor = null;
    }


    //开线程初始化egl
    private class GLThread extends HandlerThread{
        private EGLContext eglContext = EGL_NO_CONTEXT;
        private EGLDisplay eglDisplay = EGL_NO_DISPLAY;
        private EGLSurface eglSurface = EGL_NO_SURFACE;
        private SurfaceTexture surfaceTexture;
        /**
         * Guards so that EGL setup and renderer creation happen once per thread object.
         */
        private boolean initialized = false;
        private boolean rendererReady = false;

        /**
         * Runs on the UI thread. run is overridden, so HandlerThread's looper never runs, and this
         * thread serves only the render loop below.
         */
        GLThread(SurfaceTexture surface, AtomicBoolean isRendering) {
            super("GLThread");
            EngineLog.info(TAG, "mIsRendering:" + isRendering);
            surfaceTexture = surface;
            ParallaxTextureView.this.isRendering = isRendering;
        }

        /**
         * Unbinds the context from this thread before destroying the context and surface, then
         * resets the handles to the EGL "no object" values.
         */
        private void releaseEgl() {
            eglMakeCurrent(eglDisplay, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
            eglDestroyContext(eglDisplay, eglContext);
            eglDestroySurface(eglDisplay, eglSurface);
            eglDisplay = EGL_NO_DISPLAY;
            eglContext = EGL_NO_CONTEXT;
            eglSurface = EGL_NO_SURFACE;
        }

        /**
         * Each EGL step runs only if the previous one succeeded; the first failure records its
         * message, which is logged, and the result is false. On success the context is current on
         * the calling thread, so every GL call the renderer makes must run on this thread.
         */
        public boolean initEgl(){
                EngineLog.debug(TAG, "Init GLThread");
                String errorMsg = null;
                eglDisplay = eglGetDisplay(EGL_DEFAULT_DISPLAY);
                if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                    errorMsg = "EGL getDisplay failure";
                } else if (!eglInitialize(eglDisplay, null, 0, null,0)) {
                    errorMsg = "EGL initialize failure";
                } else {
                    EGLConfig[] eglConfigs = new EGLConfig[1];
                    int[] attributes = new int[]{
                            EGL_RED_SIZE, 8,
                            EGL_GREEN_SIZE, 8,
                            EGL_BLUE_SIZE, 8,
                            EGL_ALPHA_SIZE, 8,
                            EGL_DEPTH_SIZE, 16,
                            EGL_STENCIL_SIZE, 0, // 不需要模版：
                            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                            EGL_NONE
                    };
                    int[] numConfigs = new int[1];
                    // Asks for at most one config with 8 bits per RGBA channel, a 16-bit depth
                    // buffer and no stencil buffer.
                    eglChooseConfig(eglDisplay, attributes,0, eglConfigs,0, 1, numConfigs,0);
                    // Requests an OpenGL ES 3 context, matching the GLES30 calls the renderer
                    // makes.
                    int[] attr_list = {EGL_CONTEXT_CLIENT_VERSION, 3, EGL_NONE};

                    eglContext = eglCreateContext(eglDisplay, eglConfigs[0], EGL_NO_CONTEXT, attr_list,0);
                    if (eglContext == EGL_NO_CONTEXT) {
                        errorMsg = "EGL getEGLContext failure";
                    } else {
                        eglSurface = eglCreateWindowSurface(eglDisplay, eglConfigs[0], surfaceTexture, new int[]{EGL_NONE},0);
                        if (eglSurface == EGL_NO_SURFACE) {
                            errorMsg = "EGL getEGLSurface failure";
                        } else {
                            //绑定EGLContext到EGL_DRAW类型的EGLSurface上
                            if (eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                                return true;
                            }
                            errorMsg = "EGL makeCurrent failure";
                        }
                    }
                }
                EngineLog.warning(TAG, errorMsg);
                return false;
        }

        @Override
        public void run() {

            if(!initialized){
                // EGL must be current before the renderer compiles shaders and uploads textures.
                initialized = initEgl();
            }
            if (rendererReady) {
                EngineLog.warning(TAG, "GLRender is null");
            } else {
                EngineLog.info(TAG, "glthread:11");
                // The renderer creates its GL objects here, on the thread that owns the context.
                rendererReady = mRender.onSurfaceCreated();
                EngineLog.info(TAG, "glthread:22");
            }
            EngineLog.info(TAG, "GLThread run");
            // Draws and swaps while the flag is true. While it is false, the loop parks on
            // RENDER_LOCK, and the flag is checked again after each wake-up.
            while (ParallaxTextureView.this.isRendering != null) {
                if (ParallaxTextureView.this.isRendering.get()) {
                    mRender.onDrawFrame();
                    eglSwapBuffers(eglDisplay, eglSurface);
                } else {
                    synchronized (RENDER_LOCK) {
                        try {
                            waitingForResume = true;
                            // Blocks until onResume's notifyAll, unless onResume ran before
                            // waitingForResume was set; the loop then rechecks the flag.
                            if (!ParallaxTextureView.this.isRendering.get()) {
                                RENDER_LOCK.wait();
                            }
                        } catch (InterruptedException e) {
                            EngineLog.errorWithThrowable("Parallax-GLThread", "run", e);
                            break;
                        }
                    }
                }

                try {
                    // Paces the loop to one frame per 10 ms plus draw time. An interrupt that
                    // arrives while drawing is also noticed here, because sleep throws at once
                    // when the interrupt flag is set.
                    sleep(10);
                } catch (InterruptedException e) {
                    EngineLog.error(TAG, "" + e.getMessage());
                    break;
                }
            }
            // Reached when onSurfaceTextureDestroyed interrupts this thread, or if isRendering
            // becomes null.
            mRender.onDestroy();
            releaseEgl();
        }
    }
}
