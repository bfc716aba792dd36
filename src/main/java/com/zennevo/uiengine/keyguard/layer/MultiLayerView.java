/*
 * Draws a stack of image layers as a 3D scene in a texture view, with a camera that drag gestures,
 * gravity expressions or step expressions can turn or move. The constructor reads clamp angles,
 * expressions and a touchType mode from the XML element, builds a LayerFrame for each Layer
 * element and hands them to the inner GLRenderImp. On the GL side, initRender creates each layer's
 * GL objects and drawFrame rebuilds projection and camera before drawing every layer at its z
 * depth. A main-looper handler advances layers that have frames once per frame while started.
 * onResume and onPause start and pause the renderer through the mStop and isPause flags, and a
 * destroyed surface swaps in a new GL thread while keeping the renderer.
 */
package com.zennevo.uiengine.keyguard.layer;

import app.core.EngineWidgetRoot;
import app.expr.Expression;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import app.util.EngineUtils;
import app.util.EngineLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("ViewConstructor")
public class MultiLayerView extends BaseTextureView<MultiLayerView.GLRenderImp, GLThread> {

    private static final String COMMA = ",";

    /**
     * Camera mode flags chosen from touchType: "0" sensor only, "1" angular (drag) only, "2"
     * sensor plus angular, "3" translate only, anything else all off.
     */
    private boolean mSensorType;
    private boolean mAngularType;
    private boolean mTranslateType;
    private EngineWidgetRoot mEngineWidgetRoot;
    private Expression mVisibility;
    private Expression mBlur;
    private Expression mStepX;
    private Expression mStepZ;
    private Expression mGravityX;
    private Expression mGravityY;
    private Expression mTouchType;
    private float mPreviousX;
    private float mPreviousY;
    /**
     * Clamp limits for drag rotation in degrees, from sidesAngle as "left,right" and pitchAngle as
     * "top,upward"; they stay 0 when the attribute has no comma.
     */
    private float mLeftAngle;
    private float mRightAngle;
    private float mTopViewAngle;
    private float mUpwardViewAngle;
    /**
     * Accumulated drag rotation: mXRotation is turned about the Y axis and mYRotation about the X
     * axis in changeCameraType.
     */
    private float mXRotation;
    private float mYRotation;
    /**
     * Holds the same LayerFrame objects as the renderer's list, so destroy() can release every
     * layer's resources through it.
     */
    private List<LayerFrame> mLayerFrameList = new ArrayList<>();

    public static final String TAG = "MultiLayer";
    /**
     * True while not running, so onPause pauses the renderer only after a successful onResume has
     * cleared it.
     */
    private boolean mStop;

    public MultiLayerView(Context context, Element element, EngineWidgetRoot engineWidgetRoot) {
        super(context, engineWidgetRoot, element);
        mEngineWidgetRoot = engineWidgetRoot;
        // parseLayer passes the layers to getRender(), so the renderer must already exist when the
        // superclass constructor returns; otherwise the failure is only logged.
        parseElement(element);
    }

    private void parseElement(Element element) {
        if (element == null) return;
        try {
            // A missing attribute comes back as an empty string with no comma, so the angles keep
            // 0; "30,-30" gives top 30 and upward -30, and a non-number throws and skips every
            // later attribute and all the layers.
            String pitchAngle = element.getAttribute("pitchAngle");
            if (pitchAngle != null && pitchAngle.contains(COMMA)) {
                mTopViewAngle = Float.parseFloat(pitchAngle.split(COMMA)[0]);
                mUpwardViewAngle = Float.parseFloat(pitchAngle.split(COMMA)[1]);
            }
            String sidesAngle = element.getAttribute("sidesAngle");
            if (sidesAngle != null && sidesAngle.contains(COMMA)) {
                mLeftAngle = Float.parseFloat(sidesAngle.split(COMMA)[0]);
                mRightAngle = Float.parseFloat(sidesAngle.split(COMMA)[1]);
            }
            mGravityX = Expression.parse(element.getAttribute("gravityX"), mEngineWidgetRoot);
            mGravityY = Expression.parse(element.getAttribute("gravityY"), mEngineWidgetRoot);
            mTouchType = Expression.parse(element.getAttribute("touchType"), mEngineWidgetRoot);
            // The mode is matched on the literal attribute text, so any value other than the four
            // digits falls into the all-off branch.
            String touchType = element.getAttribute("touchType");
            if (TextUtils.equals("0", touchType)) {
                mSensorType = true;
                mAngularType = false;
                mTranslateType = false;
            } else if (TextUtils.equals("1", touchType)) {
                mSensorType = false;
                mAngularType = true;
                mTranslateType = false;
            } else if (TextUtils.equals("2", touchType)) {
                mSensorType = true;
                mAngularType = true;
                mTranslateType = false;
            } else if (TextUtils.equals("3", touchType)){
                mSensorType = false;
                mAngularType = false;
                mTranslateType = true;
            } else {
                mSensorType = false;
                mAngularType = false;
                mTranslateType = false;
            }
            mStepX = Expression.parse(element.getAttribute("stepX"), mEngineWidgetRoot);
            mStepZ = Expression.parse(element.getAttribute("stepZ"), mEngineWidgetRoot);

            mBlur = Expression.parse(element.getAttribute("blur"), mEngineWidgetRoot);
            mVisibility = Expression.parse(element.getAttribute("visibility"), mEngineWidgetRoot);

            parseLayer(element);
        } catch (Exception e) {
            EngineLog.info(TAG, "parseElement error: " + e);
        }
    }

    private void parseLayer(Element element) {
        try {
            // getElementsByTagName also finds nested Layer elements, and document order becomes
            // draw order, so the first layer is drawn first as the background.
            NodeList nodeList = element.getElementsByTagName("Layer");
            if (nodeList != null) {
                int length = nodeList.getLength();
                for (int i = 0; i < length; i++) {
                    Layer layer = new Layer(mEngineWidgetRoot, (Element) nodeList.item(i));
                    // A Layer that yields no frame object is dropped and never drawn.
                    if (layer.getLayerFrame() != null) {
                        mLayerFrameList.add(layer.getLayerFrame());
                    }
                }
            }
            // The renderer copies this list, so later additions here do not reach drawing.
            getRender().setLayerList(mLayerFrameList);
        } catch (Exception e) {
            EngineLog.info(TAG, "parseElement error: " + e);
        }
    }

    /**
     * Releases every layer, drops the widget root and ends the GL thread; after this the layer
     * list is null until init() creates a new one.
     */
    public void destroy() {
        try {
            EngineLog.debug(TAG, "destroy");
            if (mLayerFrameList != null) {
                for (LayerFrame layerFrame : mLayerFrameList) {
                    layerFrame.destroy();
                }
                mLayerFrameList.clear();
                mLayerFrameList = null;
            }
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot = null;
            }
            if (mGlThread != null) {
                mGlThread.setIsRendering(null);
                mGlThread.destroyGL();
            }
        } catch (Throwable e) {
            EngineLog.error(TAG, "" + e.getMessage());
        }
    }

    @Override
    public void init() {
        // Starting stopped means onPause does nothing to the renderer until onResume has run.
        mLayerFrameList = new ArrayList<>();
        mStop = true;
    }

    @Override
    public GLRenderImp initGlRender() {
        return new GLRenderImp();
    }

    @Override
    public GLThread initGlThread(GLRenderImp glRender) {
        return new GLThread(glRender);
    }

    @Override
    public boolean isDisable() {
        return false;
    }

    @Override
    public boolean isTouched(float x, float y) {
        // Every point counts as inside, so the view takes all touches.
        return true;
    }

    @Override
    public void onClick() {

    }

    @Override
    public void onDoubleDown() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a running view pauses its renderer; the view is hidden in every case.
        if (!mStop) {
            mStop = true;
            if (mGlThread != null && getRender() != null) {
                getRender().pause();
            }
        }
        setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isPause stays set when there is no renderer, so a later resume tries again. The
        // rendering flag is set before notifyAll so that threads woken on RENDER_LOCK see it as true.
        if (isPause) {
            if (getRender() != null) {
                getRender().start();
                setVisibility(View.VISIBLE);
                mGlThread.getIsRendering().set(true);
                synchronized (RENDER_LOCK) {
                    RENDER_LOCK.notifyAll();
                }
                isPause = false;
                // Running now, so the next onPause pauses the render and its frame ticks.
                mStop = false;
            }
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        EngineLog.debug(TAG, "onSurfaceTextureDestroyed");
        // Returning true tells TextureView that nothing more is drawn into this surface. Only the
        // surface's GL thread ends: the render and its layers stay, and the thread made for the
        // next surface creates their GL objects again.
        surface.release();
        GLRenderImp render = getRender();
        mGlThread.setIsRendering(null);
        mGlThread.setRender(null);
        mGlThread.destroyGL();
        mGlThread = initGlThread(render);
        return true;
    }

    @Override
    public void onTouchCancel(float x, float y) {

    }

    /**
     * Stores the down point so the first move's delta is measured from it.
     */
    @Override
    public void onTouchDown(float x, float y) {
        mPreviousX = x;
        mPreviousY = y;
    }

    /**
     * Turns the camera by the drag since the last event (touchType 1 and 2).
     */
    @Override
    public void onTouchMove(float x, float y) {
        if (getRender() != null) {
            // A drag from (100, 200) to (185, 200) passes dx 85, which handleTouchDrag turns into
            // +1 degree of mXRotation.
            getRender().handleTouchDrag(x - mPreviousX, y - mPreviousY);
        }
        mPreviousX = x;
        mPreviousY = y;
    }

    @Override
    public void onTouchUp(float x, float y) {

    }

    /**
     * Renderer for the layer stack: it keeps its own copy of the layers, the matrix helper and the
     * frame-tick handler, and its draw and init methods issue GLES30 calls, so they need a current
     * GL context.
     */
    public class GLRenderImp implements GLRender {

        private final static String TAG = "Layer-GLRenderImp";
        private int mDisplayWidth, mDisplayHeight;
        /**
         * Read both by the main-looper tick handler and by the drawing code; copy-on-write
         * iteration never throws ConcurrentModificationException when the list is replaced or
         * cleared.
         */
        private CopyOnWriteArrayList<LayerFrame> mLayerFrameList = new CopyOnWriteArrayList<>();
        private final VaryTools mTools = new VaryTools();
        private static final int ANIMATION_START = 0;

        @Override
        public void changeSource() {
            for (LayerFrame layerFrame : mLayerFrameList) {
                if (layerFrame.getFrameList() != null && layerFrame.getFrameList().size() != 0) {
                    layerFrame.changeSource();
                }
            }
        }

        @Override
        public void destroy() {
            try {
                // Removing pending ticks ends the self-reposting handler loop; clearing the list
                // leaves the layers themselves to MultiLayerView.destroy.
                mHandler.removeMessages(ANIMATION_START);
                mTools.clearStack();
                mLayerFrameList.clear();

                mGlThread = null;
            } catch (Throwable e) {
                EngineLog.error(TAG, "" + e.getMessage());
            }
        }

        @Override
        public void drawFrame() {
            // setViewPort runs on every frame and resets the camera with setLookAtM, so the
            // rotations added by changeCameraType start from scratch each frame instead of piling
            // up.
            setViewPort(mDisplayWidth, mDisplayHeight);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            drawLayer();
        }

        @Override
        public void initRender() {
            EngineLog.info(TAG, "Init render.");
            // Blend the layers using their alpha.
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            initLayerData();
        }

        public void pause() {
            for (LayerFrame layerFrame : mLayerFrameList) {
                // Only layers with a non-empty frame list take part in pause, resume, start, stop
                // and ticking.
                if (layerFrame.getFrameList() != null && layerFrame.getFrameList().size() != 0) {
                    layerFrame.pause();
                }
            }
            mHandler.removeMessages(ANIMATION_START);
            // Ticks are removed and the rendering flag is cleared here, so resume must set a new
            // flag and wake the thread.
            mGlThread.setIsIntercepts(true);
            mGlThread.setIsRendering(null);
        }

        public void resume() {
            mGlThread.setIsIntercepts(false);
            for (LayerFrame layerFrame : mLayerFrameList) {
                if (layerFrame.getFrameList() != null && layerFrame.getFrameList().size() != 0) {
                    layerFrame.resume();
                }
            }
            mHandler.sendEmptyMessageDelayed(ANIMATION_START, frameDelay());
            mGlThread.setIsRendering(new AtomicBoolean(true));
            // The thread was started with its surface and is parked on RENDER_LOCK: wake it.
            synchronized (RENDER_LOCK) {
                RENDER_LOCK.notifyAll();
            }
        }

        public void setLayerList(List<LayerFrame> layerFrameList) {
            // Copies into a fresh copy-on-write list, replacing any earlier layers.
            mLayerFrameList = new CopyOnWriteArrayList<>(layerFrameList);
        }

        public void start() {
            mGlThread.setIsIntercepts(false);
            EngineLog.info(TAG, "start frame anim");
            // Ticking is scheduled only when at least one layer has frames, and the first tick
            // comes one frame later.
            if (mLayerFrameList.size() > 0) {
                boolean start = false;
                for (LayerFrame layerFrame : mLayerFrameList) {
                    if (layerFrame.getFrameList() != null && layerFrame.getFrameList().size() != 0) {
                        layerFrame.start();
                        start = true;
                    }
                }
                if (start) {
                    mHandler.sendEmptyMessageDelayed(ANIMATION_START, frameDelay());
                }
            }
        }

        public void stop() {
            for (LayerFrame layerFrame : mLayerFrameList) {
                if (layerFrame.getFrameList() != null && layerFrame.getFrameList().size() != 0) {
                    layerFrame.stop();
                }
            }
            mHandler.removeMessages(ANIMATION_START);
            // Unlike pause, this keeps the rendering flag and only intercepts on the GL thread and
            // removes ticks.
            mGlThread.setIsIntercepts(true);
        }

        @Override
        public void setViewPort(int width, int height) {
            GLES30.glViewport(0, 0, width, height);
            mDisplayWidth = width;
            mDisplayHeight = height;
            if (width > height) {
                // With the camera at z=10 looking at the origin, near 3 and far 20 keep depths
                // between z=7 and z=-10 visible on the axis.
                mTools.frustum(-1, 1, -1, 1, 3, 20);
            } else {
                mTools.frustum(-1, 1, -1, 1, 3, 20);
            }
            mTools.setCamera(0, 0, 10f, 0, 0, 0, 0, 1.0f, 0.0f);
            changeCameraType();
        }

        private void changeCameraType() {
            // Mode "1" applies drag rotation only, mode "0" gravity only, and mode "2" drag
            // rotation and then gravity; gravity values are used as degrees, with 0 passed as the
            // default.
            if (mAngularType && !mSensorType) {
                mTools.translateCamera(0, 0, 0);
                mTools.rotateCamera(mYRotation, 1f, 0, 0);
                mTools.rotateCamera(mXRotation, 0, 1f, 0);
            } else if (!mAngularType && mSensorType && !mTranslateType) {
                mTools.translateCamera(0, 0, 0);
                mTools.rotateCamera((float) EngineUtils.getDoubleFromConfig(mGravityY, mEngineWidgetRoot, 0), 1f, 0, 0);
                mTools.rotateCamera((float) EngineUtils.getDoubleFromConfig(mGravityX, mEngineWidgetRoot, 0), 0, 1f, 0);
            } else if (mAngularType && mSensorType) {
                mTools.translateCamera(0, 0, 0);
                mTools.rotateCamera(mYRotation, 1.0f, 0, 0);
                mTools.rotateCamera(mXRotation, 0, 1f, 0);
                mTools.rotateCamera((float) EngineUtils.getDoubleFromConfig(mGravityY, mEngineWidgetRoot, 0), 1f, 0, 0);
                mTools.rotateCamera((float) EngineUtils.getDoubleFromConfig(mGravityX, mEngineWidgetRoot, 0), 0, 1f, 0);
            }

            // Mode "3" moves the camera by the stepX and stepZ expressions instead of turning it.
            if (!mSensorType && mTranslateType && !mAngularType) {
                mTools.translateCamera((float) EngineUtils.getDoubleFromConfig(mStepX, mEngineWidgetRoot, 0), 0,
                        (float) EngineUtils.getDoubleFromConfig(mStepZ, mEngineWidgetRoot, 0));
            }
        }

        private void drawLayer() {
            // Nothing is drawn when there are no layers; the frame stays cleared.
            if (mLayerFrameList == null || mLayerFrameList.size() == 0) return;
            for (int i = 0; i < mLayerFrameList.size(); i++) {
                GLES30.glUseProgram(mLayerFrameList.get(i).getProgram());
                // 背景不能有反应
                if (EngineUtils.floatEquals(((float) EngineUtils.getDoubleFromConfig(mBlur, mEngineWidgetRoot, 0)), 0.0f)) {
                    mLayerFrameList.get(i).setBlur((float) EngineUtils.getDoubleFromConfig(mBlur, mEngineWidgetRoot, 0));
                } else {
                    if (i > 0) {
                        // 7 is the near plane's depth, so this checks whether a layer lies within
                        // 0.5 of it after stepZ: blur 2, stepZ 1 and z 5.8 give 0.2 and blur 2.5,
                        // while z 3 gives 3 and blur 0.5; layer 0 keeps its blur.
                        if (7 - EngineUtils.getDoubleFromConfig(mStepZ, mEngineWidgetRoot, 0) - ((float) EngineUtils.getDoubleFromConfig(mLayerFrameList.get(i).getZ(), mEngineWidgetRoot, 0)) < 0.5) {
                            mLayerFrameList.get(i).setBlur((float) (EngineUtils.getDoubleFromConfig(mBlur, mEngineWidgetRoot, 0) + EngineUtils.getDoubleFromConfig(mStepZ, mEngineWidgetRoot, 0) * 0.5));
                        } else {
                            mLayerFrameList.get(i).setBlur((float) (EngineUtils.getDoubleFromConfig(mStepZ, mEngineWidgetRoot, 0) * 0.5));
                        }
                    }
                }
                //平移
                mTools.pushMatrix();
                // Push and translate by the layer's z so each layer sits at its own depth and the
                // next layer starts again from the saved matrix.
                mTools.translate(0f, 0f, (float) EngineUtils.getDoubleFromConfig(mLayerFrameList.get(i).getZ(), mEngineWidgetRoot, 0));
                //保存变换
                if (mLayerFrameList.get(i).isStaticCondition()) {
                    mLayerFrameList.get(i).setMatrix(mTools.getMatrix());
                } else {
                    mLayerFrameList.get(i).setMatrix(mTools.getFinalMatrix());
                }
                // 开始渲染
                mLayerFrameList.get(i).drawSelf(mLayerFrameList.get(i).getTextureId());
                //恢复变换矩阵到变换之前
                mTools.popMatrix();
            }
        }

        private void handleTouchDrag(float dx, float dy) {
            // Drag counts only in angular modes; 85 pixels of drag make one degree, and each axis
            // is clamped, e.g. upward -30, top 30 and mYRotation 29.5 plus 1 gives 30.
            if (mAngularType) {
                mXRotation += dx / 85f;
                mYRotation += dy / 85f;
                if (mYRotation < mUpwardViewAngle) {
                    mYRotation = mUpwardViewAngle;
                } else if (mYRotation > mTopViewAngle) {
                    mYRotation = mTopViewAngle;
                }
                // mRightAngle is the lower bound and mLeftAngle the upper; with both at 0 the
                // horizontal rotation stays pinned at 0.
                if (mXRotation < mRightAngle) {
                    mXRotation = mRightAngle;
                } else if (mXRotation > mLeftAngle) {
                    mXRotation = mLeftAngle;
                }
            }
        }

        private void initLayerData() {
            if (mLayerFrameList == null || mLayerFrameList.size() == 0) return;
            for (LayerFrame layerFrame : mLayerFrameList) {
                // Runs from initRender, so each layer gets its GL objects on the GL thread with a
                // current context.
                layerFrame.create();
            }
        }

        /**
         * One frame at the root's rate in ms, at 60 fps while the root has none (no frameRate,
         * or the engine idle); 30 fps gives 33 ms.
         */
        private long frameDelay() {
            float rate = mEngineWidgetRoot.getFrameRate();
            // Float division then truncation: a rate of 60 gives 16.67, cut to 16 ms.
            return (long) (1000 / (rate > 0 ? rate : 60));
        }

        /**
         * Runs on the main looper and advances each frame-bearing layer by its repeat time. It
         * then reposts itself as message 0 (ANIMATION_START) one frame later. It keeps ticking
         * until the message is removed.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ANIMATION_START) {
                    for (int i = 0; i < mLayerFrameList.size(); i++) {
                        LayerFrame layerFrame = mLayerFrameList.get(i);
                        if (layerFrame.getFrameList() == null || layerFrame.getFrameList().size() == 0)
                            continue;
                        // Each tick advances a layer by its own repeat time, not by the real time
                        // elapsed since the last tick.
                        layerFrame.timeRun(layerFrame.getSrcRepeatTime());
                    }
                    mHandler.sendEmptyMessageDelayed(ANIMATION_START, frameDelay());
                }
            }
        };

    }
}
