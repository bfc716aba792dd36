/*
 * A GLSurfaceView that puts a native image-processing engine on screen. Unless the instance is a
 * VideoGLSurfaceView, the constructor builds an OpenGL ES 3 renderer and engine, wires the
 * listener objects and starts paused. createEngine must then be called to obtain the native
 * handle, which almost every other method passes straight to the engine. Engine callbacks come in
 * through ImageProcessEngineListener and renderer callbacks through ImageProcessRenderListener,
 * and both are forwarded to the caller's IImageProcessListener. Save-finished callbacks are
 * reposted through a Handler, so the caller's listener runs on that Handler's looper thread.
 * release destroys the native engine, detaches every helper from the view and zeroes the handle.
 */
package com.vivo.videoshortprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.vivo.videoshortprocess.videoprocess.VideoGLSurfaceView;

import app.util.EngineLog;

public class ImageProcessSurfaceView extends GLSurfaceView {
    private static final String TAG = "ImageProcessSurfaceView";
    /**
     * Created in the constructor and set to null by release, which is why getSyncObject checks it.
     */
    private ImageProcessRender mRender;
    protected VivoImageProcessHandler mVivoImageProcessHandler = null;
    protected VivoEffectRunnable mSaveEffectFinishedRunnable = null;
    protected ImageProcessRenderEngine mImageEngine = null;
    protected ImageProcessRenderListener mImageProcessRenderListener = null;

    /**
     * Native engine handle. It is 0 before createEngine and after release, and onPause skips the
     * native pause while it is 0.
     */
    protected long mHandle = 0;
    protected ImageProcessEngineListener mImageProcessEngineListener = null;

    private IImageProcessListener mImageProcessListener = null;

    public ImageProcessSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EngineLog.debug(TAG, "test vivo image process engine ImageProcessSurfaceView <--");
        // A VideoGLSurfaceView instance skips all of this setup, so every field assigned in the
        // block below stays null for it.
        if (!(this instanceof VideoGLSurfaceView)) {
            setEGLContextClientVersion(3);
            mImageEngine = new ImageProcessRenderEngine();
            mRender = new ImageProcessRender(context.getApplicationContext(), mImageEngine);
            // 设置Renderer到GLSurfaceView
            setRenderer(mRender);
            // 只有在绘制数据改变时才绘制view
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            // GLSurfaceView starts its render thread once setRenderer runs, so the view starts
            // paused. mHandle is still 0 here, so only the GLSurfaceView pause takes effect.
            this.onPause();
            mImageProcessEngineListener = new ImageProcessEngineListener(this);
            // The no-argument Handler binds to the looper of the thread that constructs the view,
            // and save-finished callbacks are delivered on that thread.
            mVivoImageProcessHandler = new VivoImageProcessHandler();
            mSaveEffectFinishedRunnable = new VivoEffectRunnable(this, true);
            mImageProcessRenderListener = new ImageProcessRenderListener(this);
            mRender.setImageProcessRenderListener(mImageProcessRenderListener);
            // mHandle is 0 at this point, so the renderer holds 0 until createEngine replaces it.
            mRender.setHandle(mHandle);
            mImageEngine.setEffectNotify(mImageProcessEngineListener);

        }
        EngineLog.debug(TAG, "test vivo image process engine ImageProcessSurfaceView -->");
    }

    private IImageProcessListener getImageProcessListener() {
        return mImageProcessListener;
    }

    public void createEngine() {
        // Build.HARDWARE is passed through to the native engine on each call.
        mHandle = mImageEngine.nativeCreateEngine(false, Build.HARDWARE);
        // The handle is pushed to the renderer only while the renderer still holds 0, so a second
        // createEngine call leaves the renderer on the first handle.
        if (mRender.getHandle() == 0) {
            mRender.setHandle(mHandle);
        }
    }

    public void decodeImage(String path, int imageLayerType, int orgOrBgOrFgType) {
        mImageEngine.nativeDecodeImage(mHandle, path, imageLayerType, orgOrBgOrFgType);
    }

    public String getEngineVersionNumber() {
        return mImageEngine.nativeGetEngineVersionNumber();
    }

    public int getMaxTextureSize() {
        return mImageEngine.nativeGetMaxTextureSize(mHandle);
    }

    public Object getSyncObject() {
        if (mRender == null) {
            return null;
        }
        return mRender.getSyncObject();
    }

    public void holdLastFrame(boolean isHold) {
        mImageEngine.nativeHoldLastFrames(mHandle, isHold);
    }

    /**
     * Reached through ImageProcessEngineListener and run directly on the thread the engine calls
     * from, with no Handler hop.
     */
    public void notifyFirstRenderFinish() {
        EngineLog.error(TAG, "test vivo image process engine notifyFirstRenderFinish <--");
        IImageProcessListener listener = getImageProcessListener();
        if (listener != null) {
            listener.notifyFirstRenderFrameFinished();
        }
    }

    public void notifyNativeDecodeImageFailed() {
        EngineLog.error(TAG, "test vivo image process engine notifyNativeDecodeImageFailed <--");
        IImageProcessListener listener = getImageProcessListener();
        if (listener != null) {
            listener.notifyNativeDecodeImageFailed();
        }
    }

    /**
     * Removing the callback before posting it means bursts of notifications leave at most one
     * pending run of the runnable.
     */
    public void notifySaveEffectFinish() {
        EngineLog.error(TAG, "test vivo image process engine notifySaveBitmapFinish <--");
        if (mVivoImageProcessHandler != null) {
            mVivoImageProcessHandler.removeCallbacks(mSaveEffectFinishedRunnable);
            mVivoImageProcessHandler.post(mSaveEffectFinishedRunnable);
        }
    }

    /**
     * The third native argument is always null here; only the Bitmap and the scale and angle
     * values come from the caller.
     */
    public void notifySaveImage(String fileName,Bitmap effectBitmap,float fBgImageWidthDpScale,float fBgImageHeightDpScale,float fBgImageScale,float fBgImageRotAngle) {
        mImageEngine.nativeNotifySaveImage(mHandle, fileName, null,effectBitmap, fBgImageWidthDpScale,fBgImageHeightDpScale,fBgImageScale,fBgImageRotAngle);
    }

    public void notifySetEffects() {
        mImageEngine.nativeNotifySetEffects(mHandle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The render thread is paused first, and the native engine is paused only once
        // createEngine has produced a handle.
        if (mHandle != 0) {
            mImageEngine.nativePause(mHandle);
        }
    }

    public void release() {
        if (mImageEngine != null) {
            // The engine is destroyed with the current handle before mHandle is zeroed at the end,
            // so this step has to stay ahead of that reset.
            mImageEngine.nativeDestroyEngine(mHandle);
        }
        if (mRender != null) {
            mRender.release();
            mRender = null;
        }
        if(mVivoImageProcessHandler != null)
        {
            // Any pending save-finished runnable is dropped, so it cannot fire after teardown.
            mVivoImageProcessHandler.removeCallbacks(mSaveEffectFinishedRunnable);
            mVivoImageProcessHandler = null;
        }

        if (mImageEngine != null) {
            // Clearing the notify target detaches the engine from ImageProcessEngineListener
            // before that listener drops its view reference.
            mImageEngine.setEffectNotify(null);
            mImageEngine = null;
        }

        // Each helper's release nulls its back-reference to this view, so a callback that arrives
        // late returns early instead of reaching a torn-down view.
        if (mImageProcessEngineListener != null) {
            mImageProcessEngineListener.release();
            mImageProcessEngineListener = null;
        }
        if (mSaveEffectFinishedRunnable != null) {
            mSaveEffectFinishedRunnable.release();
            mSaveEffectFinishedRunnable = null;
        }

        if (mImageProcessRenderListener != null) {
            mImageProcessRenderListener.release();
            mImageProcessRenderListener = null;
        }
        mHandle = 0;
    }

    public void setBlurFilter(int filterType, int downSampleScale, float fBlurWidthDpScale, float fBlurHeightDpScale, float fCenterXDpScale,
                              float fCenterYDpScale, float fVertRotAngle, int repeatNum, Bitmap maskBitmap, Bitmap gradientBitmap, float fGradientH, boolean isCircleCenterFixed, boolean isDirectionSelectable) {
        mImageEngine.nativeSetBlurFilter(mHandle, filterType, downSampleScale, fBlurWidthDpScale, fBlurHeightDpScale, fCenterXDpScale, fCenterYDpScale, fVertRotAngle,repeatNum, maskBitmap, gradientBitmap, fGradientH,isCircleCenterFixed,isDirectionSelectable);
    }


    public void setClearColor(float r, float g, float b, float a) {
        mImageEngine.nativeSetClearColor(mHandle, r, g, b, a);

    }

    public void setEffectProp(int propType, Object objPropValue) {
        mImageEngine.nativeSetEffectProp(mHandle, propType, objPropValue);
    }

    public void setGrayMask(Bitmap grayMask) {
        mImageEngine.nativeSetGrayMask(mHandle, grayMask);

    }

    public void setImageFilter(int blockId, boolean isFrontOrBack, Bitmap effectMask, int effectType, int effectLevel, Bitmap DMMask, int blurLevel, int nFilterType, float fStrength) {
        mImageEngine.nativeSetImageFilter(mHandle, blockId, isFrontOrBack, effectMask, effectType,effectLevel,DMMask,blurLevel,nFilterType,fStrength);
    }

    public void setImageLocationParams(float fComplexScale, float fComplexTranX, float fComplexTranY, float fCanvasScale,
                                       float fCanvasTranX,float fCanvasTranY,float fCanvasRotAngle, float fBgImageScale, float fBgImageTranX, float fBgImageTranY, float fBgImageRotAngle,
                                       float fFgImageScale, float fFgImageTranX, float fFgImageTranY, float fFgImageRotAngle,float fCanvasSlantAngle) {
        mImageEngine.nativeSetImageLocationParams(mHandle, fComplexScale, fComplexTranX, fComplexTranY,
                fCanvasScale, fCanvasTranX, fCanvasTranY, fCanvasRotAngle, fBgImageScale, fBgImageTranX, fBgImageTranY, fBgImageRotAngle,
                fFgImageScale, fFgImageTranX, fFgImageTranY, fFgImageRotAngle,fCanvasSlantAngle);
    }

    public void setImageProcessListener(IImageProcessListener listener) {
        mImageProcessListener = listener;
    }

    public void setOrgDecodeImageSourceFromOutside(Bitmap newOrgBitmap, int original_bmp_width, int original_bmp_height) {
        mImageEngine.nativeSetOrgDecodeImageSourceFromOutside(mHandle, newOrgBitmap, original_bmp_width, original_bmp_height);
    }

    public void setRenderSource(Bitmap bitmap, int baseW, int baseH, int processType) {
        // The trailing native argument is fixed at 0.
        mImageEngine.nativeSetRenderSource(mHandle, bitmap, baseW, baseH, processType,0);
    }

    public void setRenderSourceByPath(String filePath, int processType) {
        mImageEngine.nativeSetRenderSourceByPath(mHandle, filePath, processType);
    }

    public long setRenderSourceByTexture(int texID, int widthReal, int heightReal, boolean flip, float[] matrix,int processType) {
       // Returns the native call's result unchanged, with the trailing native flag fixed at false.
       return mImageEngine.nativeSetRenderSourceByTexture(mHandle, texID, widthReal, heightReal, flip, matrix,processType,false);
    }

    public void setRenderSourceFromOutside(Bitmap destBitmap, int original_bmp_width, int original_bmp_height) {
        mImageEngine.nativeSetRenderSourceFromOutside(mHandle, destBitmap, original_bmp_width, original_bmp_height);
    }


    /**
     * handleMessage does nothing; the view uses the Handler only to post
     * mSaveEffectFinishedRunnable.
     */
    public static class VivoImageProcessHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * The runnable posted on the Handler after a save finishes. The view creates it with
     * isFinished true, so a run reaches notifySaveEffectFinished as long as the view reference and
     * the caller's listener are both set.
     */
    public static class VivoEffectRunnable implements Runnable {
        private ImageProcessSurfaceView mImageProcessSurfaceView;
        private boolean mIsSaveEffectFinished;

        public VivoEffectRunnable(ImageProcessSurfaceView processView, boolean isFinished) {
            mImageProcessSurfaceView = processView;
            mIsSaveEffectFinished = isFinished;
        }

        public void release() {
            mImageProcessSurfaceView = null;
        }

        public void run() {
            EngineLog.debug(TAG, "test vivo image process engine blur radius VivoSaveEffectRunnable run <--");
            // release sets this reference to null, so a run still queued after teardown does
            // nothing.
            if (mImageProcessSurfaceView == null) {
                return;
            }
            IImageProcessListener listener = mImageProcessSurfaceView.getImageProcessListener();
            if (listener != null) {
                if (mIsSaveEffectFinished) {
                    listener.notifySaveEffectFinished();
                }
            }
        }
    }

    /**
     * Adapts the engine's ImageProcessNotify callbacks onto the view's own notify methods. Each
     * callback becomes a no-op once release has cleared the view reference.
     */
    public static class ImageProcessEngineListener implements ImageProcessRenderEngine.ImageProcessNotify {
        private ImageProcessSurfaceView mImageProcessSurfaceView;

        public ImageProcessEngineListener(ImageProcessSurfaceView view) {
            this.mImageProcessSurfaceView = view;
        }

        @Override
        public void notifyFirstRenderFinish() {
            if (mImageProcessSurfaceView == null) {
                return;
            }
            mImageProcessSurfaceView.notifyFirstRenderFinish();
        }

        @Override
        public void notifyNativeDecodeImageFailed() {
            if (mImageProcessSurfaceView == null) {
                return;
            }
            mImageProcessSurfaceView.notifyNativeDecodeImageFailed();
        }

        @Override
        public void notifySaveEffectFinish() {
            if (mImageProcessSurfaceView == null) {
                return;
            }
            mImageProcessSurfaceView.notifySaveEffectFinish();
        }

        public void release() {
            mImageProcessSurfaceView = null;
        }
    }

    /**
     * Callbacks for the view's owner, registered through setImageProcessListener. The view holds a
     * single listener and skips a notification whenever it is null.
     */
    public interface IImageProcessListener {
        void notifyFirstRenderFrameFinished();

        void notifyNativeDecodeImageFailed();

        void notifyObtainBitmapFinished();

        void notifyPrepareForObtainBitmap();

        void notifyRenderThreadLaunchFinished();

        void notifySaveEffectFinished();
    }

    /**
     * An inner class, so besides the explicit field it also keeps an implicit reference to the
     * enclosing view. It maps the renderer's surface-changed event onto
     * notifyRenderThreadLaunchFinished.
     */
    public class ImageProcessRenderListener implements ImageProcessRender.IImageProcessRenderListener {
        private ImageProcessSurfaceView mImageProcessSurfaceView;

        public ImageProcessRenderListener(ImageProcessSurfaceView view) {
            mImageProcessSurfaceView = view;
        }

        @Override public void notifySurfaceChanged() {
            if (mImageProcessSurfaceView == null) {
                return;
            }
            IImageProcessListener listener = mImageProcessSurfaceView.getImageProcessListener();
            if (listener != null) {
                listener.notifyRenderThreadLaunchFinished();
            }
        }

        /**
         * Only the explicit view reference is cleared here; the implicit reference to the
         * enclosing view remains.
         */
        public void release() {
            mImageProcessSurfaceView = null;
        }
    }
}
