/*
 * Wraps an ImageProcessRenderEngine and the long handle returned by nativeCreateEngine, passing
 * that handle to nearly every engine call. The constructor creates the engine and installs a
 * notify bridge. Callers then size the surface with init, supply a source via setRenderSource or
 * setRenderSourceByTexture, start an effect, call render per frame while mIsRendering is true,
 * stop, and finally release. Engine callbacks travel through ImageProcessEngineListener back to
 * this object and on to the caller's IImageProcessListener. After release, mImageEngine is null
 * and mHandle is 0.
 */
package com.vivo.videoshortprocess.videoprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.vivo.videoshortprocess.ImageProcessRenderEngine;

import app.util.EngineLog;

/**
 * 图片效果工具类
 */
public class EffectOffscreen {
    private static final String TAG = "Image_EffectOffscreen";
    private static final String VIDEO_OFFSCREEN_VERSION = "J-1.0.0.4";

    /**
     * 图片引擎
     */
    protected ImageProcessRenderEngine mImageEngine = null;
    /**
     * 渲染引擎句柄
     */
    protected long mHandle = 0;

    /**
     * 图片引擎Notify
     */
    protected ImageProcessEngineListener mImageProcessEngineListener = null;
    /**
     * 图片引擎状态的回调
     */
    private IImageProcessListener mImageProcessListener = null;

    /**
     * 上下文
     */
    private Context mContext = null;

    /**
     * 屏幕宽度
     */
    private int mScreenWidth;

    /**
     * 屏幕高度
     */
    private int mScreenHeight;

    /**
     * 图片宽度
     */
    private int mImageWidth;

    /**
     * 图片高度
     */
    private int mImageHeight;

    /**
     * 缩放类型
     */
    private int              mScaleType     = 1;
    /**
     * 转场特效类型ID
     */
    private int              mFilterTypeId  = 0;
    /**
     * 转场特效类型参数
     */
    private Object           mEffectParam   = null;
    /**
     * 当前正在播放的Player的个数
     */
    private int              mCurrPlayerCount = 0;
    /**
     * Effect start time in wall-clock milliseconds and the effect length from the param's
     * effectTime; both are set by start and reset to 0 by stop.
     */
    private long             mEffectInitTime   = 0;
    private long             mEffectDuration  = 0;
    /**
     * 标记是否在Rendering下
     */
    private boolean          mIsRendering   = false;


    /**
     * 加载引擎的构造函数
     *
     * @param context: 上下文
     */
    public EffectOffscreen(Context context) {
        EngineLog.info(TAG, "EffectOffscreen() begin Version:" + VIDEO_OFFSCREEN_VERSION);
        mContext = context;
        mImageEngine = new ImageProcessRenderEngine();
        // The listener holds a back-reference to this object and is registered before the engine
        // is created, so any callback during creation already has a target.
        mImageProcessEngineListener = new ImageProcessEngineListener(this);
        mImageEngine.setEffectNotify(mImageProcessEngineListener);
        createEngine();
        EngineLog.info(TAG, "EffectOffscreen() end");
    }

    private IImageProcessListener getImageProcessListener() {
        return mImageProcessListener;
    }

    private synchronized void setEffectProp(int effectId, Object param) {
        // Skips the engine call once release has cleared mImageEngine.
        if (mImageEngine != null) {
            mImageEngine.nativeSetEffectProp(mHandle, effectId, param);
        }
    }

    /**
     * description: 创建渲染引擎
     */
    public void createEngine() {
        int seq_mode = 0;
        // seq_mode is 0, so the first argument is false; Build.HARDWARE passes the device hardware
        // name, and the returned handle is kept for later calls.
        mHandle = mImageEngine.nativeCreateEngine(seq_mode == 1, Build.HARDWARE);
    }

    public long drawFrame(ImageProcessRenderEngine.RenderParams params) {
        // Like most wrappers here, this uses mImageEngine without a null check, so it must be
        // called before release.
        return mImageEngine.nativeDrawFrame(mHandle, params);
    }
    public String getEngineVersionNumber() {
        return mImageEngine.nativeGetEngineVersionNumber();
    }

    public int getMaxTextureSize() {
        return mImageEngine.nativeGetMaxTextureSize(mHandle);
    }
    /**
     * 初始化渲染尺寸
     *
     * @param screenWidth  screenWidth
     * @param screenHeight screenHeight
     * @return 成功或者失败
     */
    public boolean init(final int screenWidth, final int screenHeight) {
        EngineLog.info(TAG, "start() begin effectName: screenWidth:" + screenWidth + " screenHeight:" + screenHeight);
        // Returns false only after the engine has been released.
        if (mImageEngine != null) {
            mScreenWidth = screenWidth;
            mScreenHeight = screenHeight;
            EngineLog.info(TAG, "onSurfaceChanged() begin");
            onSurfaceChanged(mScreenWidth, mScreenHeight);
            // Applies a default placement: padding from 0,0 to the full screen size and a pivot at
            // the screen centre (1080x1920 gives 540, 960). Translation and rotation are zero, and
            // baseSpect, spect and scale are 1.
            setImageLocationParams(0, 0, screenWidth, screenHeight, (float)screenWidth/2.0F, (float)screenHeight/2.0F,
                    0f, 0f, 0f, 0, 1, 1, 1, 0f, 0f, 0);
            EngineLog.info(TAG, "onSurfaceChanged() end");
            EngineLog.info(TAG, "start() end");
            return true;
        } else {
            EngineLog.error(TAG, "start() init failed!");
            return false;
        }
    }

    /**
     * 是否渲染结束了
     *
     * @return 是否
     */
    public boolean isRenderEnded() {
        // True before the first start and after stop, since only start sets mIsRendering and only
        // stop clears it.
        return !mIsRendering;
    }

    /**
     * notify第一帧渲染完成
     */
    public void notifyFirstRenderFinish() {
        // Reached from the engine through ImageProcessEngineListener; nothing happens when no
        // listener has been set.
        EngineLog.info(TAG, "test vivo image process engine notifyFirstRenderFinish <--");
        if (mImageProcessListener != null) {
            mImageProcessListener.notifyFirstRenderFrameFinished();
        }
    }

    /**
     * notify native 解码图片失败
     */
    public void notifyNativeDecodeImageFailed() {
        EngineLog.info(TAG, "test vivo image process engine notifyNativeDecodeImageFailed <--");
        if (mImageProcessListener != null) {
            mImageProcessListener.notifyNativeDecodeImageFailed();
        }
    }

    public void notifyNativeRenderFailed(){
        EngineLog.info(TAG, "test vivo image process engine notifyNativeRenderFailed <--");
        if (mImageProcessListener != null) {
            mImageProcessListener.notifyNativeRenderFailed();
        }
    }
    public void notifyObtainBitmapFinished(){
        EngineLog.info(TAG, "test vivo image process engine notifyObtainBitmapFinished <--");
        if (mImageProcessListener != null) {
            mImageProcessListener.notifyObtainBitmapFinished();
        }
    }
    public void notifyPrepareForObtainBitmap(){
        EngineLog.info(TAG, "test vivo image process engine notifyPrepareForObtainBitmap <--");
        if (mImageProcessListener != null) {
            mImageProcessListener.notifyPrepareForObtainBitmap();
        }
    }
    /**
     * notify保存数据结束
     */
    public void notifySaveEffectFinish() {
        EngineLog.info(TAG, "test vivo image process engine notifySaveBitmapFinish <--");
        if (mImageProcessListener != null) {
            mImageProcessListener.notifySaveEffectFinished();
            EngineLog.info(TAG, "test vivo image process engine notifyFirstRenderFinish <--");
        }
    }

    /**
     * Notify处理特效设置
     */
    public synchronized void notifySetEffects() {
        // Shares this object's lock with render, setEffectParam, onSurfaceChanged and release, so
        // these engine calls never overlap one another.
        mImageEngine.nativeNotifySetEffects(mHandle);
    }

    public void onPause() {
        // Checks mHandle rather than mImageEngine; release sets mHandle to 0, which makes this a
        // no-op afterwards.
        if (mHandle != 0) {
            mImageEngine.nativePause(mHandle);
        }
    }

    public synchronized long onSurfaceChanged(int width, int height) {
        // Also called by init with the stored screen size; the engine's result is returned
        // unchanged.
        return mImageEngine.nativeSurfaceChanged(mHandle, width, height);
    }

    /**
     * description: 释放引擎资源
     */
    public synchronized void release() {
        EngineLog.info(TAG, "test vivo image process engine release <--");
        if (mImageEngine != null) {
            // Destroys the engine first, then detaches the notify so the engine no longer holds
            // this object's listener.
            mImageEngine.nativeDestroyEngine(mHandle);
            mImageEngine.setEffectNotify(null);
            mImageEngine = null;
        }

        if (mImageProcessEngineListener != null) {
            // Clearing the back-reference turns any callback still arriving through a retained
            // listener into a no-op.
            mImageProcessEngineListener.release();
            mImageProcessEngineListener = null;
        }

        // A zero handle is what onPause checks to know the engine is gone.
        mHandle = 0;
    }

    /**
     * 释放资源
     */
    public void releaseResources() {
        EngineLog.info(TAG, "releaseResources() begin");
        if (mImageEngine != null) {
            // Guarded so a second call, or one after release, does not repeat destruction; the
            // context is dropped either way.
            release();
        }

        mContext = null;

        EngineLog.info(TAG, "releaseResources() end");
    }


    public synchronized int render(int textureId) {
        EngineLog.debug(TAG,"render() textureId:"+textureId);
        // Renders only between start and stop; otherwise it logs and returns the input id
        // unchanged.
        if (mIsRendering && mImageEngine != null) {
            // Passes textureId in the frameBuffer slot, with source texture 0, internal format 0
            // and both flags false, and returns the engine's result instead of the input id.
            return renderVideoEffect(textureId, false, mScreenWidth, mScreenHeight, 0, 0, false, false);
        } else {
            EngineLog.error(TAG, "render() failed!");
        }

        return textureId;
    }

    public synchronized long render(long texID) {
        EngineLog.debug(TAG, "render()");
        // Unlike render(int), this neither checks mIsRendering nor guards against a released
        // engine.
        return mImageEngine.nativeRender(mHandle, texID);
    }

    public void render() {
        EngineLog.debug(TAG,"render()");
        if (mIsRendering && mImageEngine != null) {
            // Re-sends the stored effect parameters before each frame; for a LiquidParam, the add
            // and delete flags were cleared by the first setEffectParam, so they go out as false.
            setEffectParam(mFilterTypeId, mEffectParam);
            // The int literal 0 selects render(int), so this goes through renderVideoEffect with
            // frame buffer 0.
            render(0);
        }
    }

    public int renderVideoEffect(int frameBuffer, boolean isLeftEyeTexture, int width, int height, long textureId, int internalformat,boolean is2OES) {
        return mImageEngine.nativeRenderVideoEffect(mHandle,
                frameBuffer, isLeftEyeTexture,
                width, height,
                textureId, internalformat,
                is2OES);
    }

    public int renderVideoEffect(int frameBuffer, boolean isLeftEyeTexture, int width, int height, long textureId, int internalformat,boolean is2OES,boolean isConvert) {
        // Same as the seven-argument overload plus isConvert, routed to a separate engine entry.
        return mImageEngine.nativeRenderVideoEffectWithConvert(mHandle,
                frameBuffer, isLeftEyeTexture,
                width, height,
                textureId, internalformat,
                is2OES, isConvert);
    }
    public int renderVideoEffect(ImageProcessRenderEngine.TextureParam inputTexture, ImageProcessRenderEngine.TextureParam tempTexture, long frameBuffer, int width, int height) {
        return mImageEngine.nativeRenderVideoEffect2(mHandle,
                inputTexture, tempTexture,
                frameBuffer, width, height);
    }
    public void setClearColor(float r, float g, float b, float a){
        mImageEngine.nativeSetClearColor(mHandle,
                r, g,b,a);
    }

    /**
     * 特效的参数设置
     *
     * @param filterTypeId filterTypeId
     * @param param        param
     */
    public synchronized void setEffectParam(int filterTypeId, Object param) {
        setEffectProp(filterTypeId, param);

        // For effect id 40960, param must be an ImageProcessRenderEngine.LiquidParam or the cast
        // throws ClassCastException. After the engine call, its isAddWater and isDeleteWater flags
        // are reset, so later calls with the same object, such as from render(), send both as
        // false.
        if (filterTypeId == 40960) {
            if (param != null) {
                ((ImageProcessRenderEngine.LiquidParam)param).isAddWater = false;
                ((ImageProcessRenderEngine.LiquidParam)param).isDeleteWater = false;
            }
        }
    }
    public void setImageFilter(int imageFilterType, boolean isDepends,Bitmap frontBmp, int fx, int fy, Bitmap bgBmp, int bx, int by, float alpha) {
        mImageEngine.nativeSetImageFilter(mHandle,
                imageFilterType, isDepends,
                frontBmp, fx, fy,
                bgBmp, bx,by,alpha);

    }

    public void setImageLocationParams(float paddingLeft,
                                  float paddingTop,
                                  float paddingRight,
                                  float paddingBottom,
                                  float rotationX,
                                  float rotationY,
                                  float translationX,
                                  float translationY,
                                  float translationZ,
                                  float orientation,
                                  float baseSpect,
                                  float spect,
                                  float scale,
                                  float rotationYaw,
                                  float rotationPitch,
                                  float compositeType){
        mImageEngine.nativeSetImageLocationParams(mHandle,
                paddingLeft, paddingTop, paddingRight, paddingBottom,
                rotationX, rotationY,
                translationX, translationY, translationZ,
                orientation,
                baseSpect, spect,
                scale,
                rotationYaw, rotationPitch,
                compositeType);
    }
    public void setImageLocationParams(ImageProcessRenderEngine.ImageLocationParams params) {
        mImageEngine.nativeSetImageLocationParamEx(mHandle,params);
    }


    // 设置图片处理回调
    public void setImageProcessListener(IImageProcessListener listener) {
        // May be replaced or cleared with null at any time; each notify method checks for null
        // before forwarding.
        mImageProcessListener = listener;
    }

    public long setRenderSource(Bitmap bitmap, int width, int height) {

        // The larger side is passed as a size bound, so 1920x1080 gives 1920; the argument before
        // it is fixed at 0.
        int size = Math.max(width, height);
        return mImageEngine.nativeSetRenderSource(mHandle,bitmap, width, height, 0, size);
    }
    public long setRenderSourceByTexture(int textureId, int width,int height,boolean is2OES,float[]transform,int rotation) {
        // The last flag is always passed as true from this wrapper.
        return mImageEngine.nativeSetRenderSourceByTexture(mHandle,textureId, width, height,is2OES,transform,rotation,true);
    }
    /**
     * 特效的渲染控制启动
     */
    public void start(int filterTypeId,Object param) {
        // Applies the parameters to the engine first, then stores them for render() to reapply on
        // each frame.
        setEffectParam(filterTypeId, param);
        mFilterTypeId =  filterTypeId;
        mEffectParam  =  param;

        mCurrPlayerCount = 0;

        // param must be an EffectBaseParam, since its effectTime is read as the duration; a null
        // param throws here.
        mEffectDuration  =  ((ImageProcessRenderEngine.EffectBaseParam)param).effectTime;
        mEffectInitTime  =  System.currentTimeMillis();

        // Set last, after the effect id and parameters are stored, so render() picks up the new
        // effect.
        mIsRendering       =  true;
    }

    public void stop() {
        EngineLog.info(TAG, "stop() begin");
        // A no-op unless start ran; the engine is told of the effect change before the rendering
        // flag is cleared.
        if (mIsRendering) {
            if (mImageEngine != null) {
                notifySetEffects();
            }
            mIsRendering = false;
            mEffectInitTime = 0;
            mEffectDuration = 0;
            mCurrPlayerCount = 0;
        }
        EngineLog.info(TAG, "stop() end");
    }

    /**
     * 图片引擎状态的回调
     */
    protected static class ImageProcessEngineListener implements ImageProcessRenderEngine
            .ImageProcessNotify {

        /**
         * Cleared by release(); each callback copies it to a local, so the null check and the call
         * see the same value even if release runs in between.
         */
        private EffectOffscreen mEffectOffscreen;

        ImageProcessEngineListener(EffectOffscreen effectOffscreen) {
            this.mEffectOffscreen = effectOffscreen;
        }

        @Override
        public void notifyFirstRenderFinish() {
            EffectOffscreen effectOffscreen = this.mEffectOffscreen;
            if (effectOffscreen == null) {
                return;
            }
            effectOffscreen.notifyFirstRenderFinish();
        }

        @Override
        public void notifyNativeDecodeImageFailed() {
            EffectOffscreen effectOffscreen = this.mEffectOffscreen;
            if (effectOffscreen == null) {
                return;
            }
            effectOffscreen.notifyNativeDecodeImageFailed();
        }
        public void notifyNativeRenderFailed(){
            EffectOffscreen effectOffscreen = this.mEffectOffscreen;
            if (effectOffscreen == null) {
                return;
            }
            effectOffscreen.notifyNativeRenderFailed();
        }
        public void notifyObtainBitmapFinished(){
            EffectOffscreen effectOffscreen = this.mEffectOffscreen;
            if (effectOffscreen == null) {
                return;
            }
            effectOffscreen.notifyObtainBitmapFinished();
        }
        public void notifyPrepareForObtainBitmap(){
            EffectOffscreen effectOffscreen = this.mEffectOffscreen;
            if (effectOffscreen == null) {
                return;
            }
            effectOffscreen.notifyPrepareForObtainBitmap();
        }
        @Override
        public void notifySaveEffectFinish() {
            EffectOffscreen effectOffscreen = this.mEffectOffscreen;
            if (effectOffscreen == null) {
                return;
            }
            effectOffscreen.notifySaveEffectFinish();
        }

        /**
         * Called from EffectOffscreen.release so this listener stops forwarding.
         */
        public void release() {
            mEffectOffscreen = null;
        }
    }

    /**
     * 图片处理状态的回调
     */
    public interface IImageProcessListener {
        /**
         * 第一帧渲染完成
         */
        void notifyFirstRenderFrameFinished();
        /**
         * native解码图片失败
         */
        void notifyNativeDecodeImageFailed();
        /**
         * native渲染失败
         */
        void notifyNativeRenderFailed();
        /**
         * 渲染线程启动完成
         */
        void notifyRenderThreadLaunchFinished();
        /**
         * notify保存数据结束
         */
        void notifySaveEffectFinished();

        void notifyPrepareForObtainBitmap();
        void notifyObtainBitmapFinished();
    }
}
