/*
 * Plays a video file through MediaPlayer into an external OES texture and hands each decoded frame
 * to the native image-process engine for rendering, optionally driving a particle SDK over it.
 * setDataSource posts an init message to a background handler thread, where handleDataSource waits
 * on mSurfaceLock until onSurfaceCreated has made the texture and attached the player's surface,
 * then registers the texture and prepares the player. start and pause also go through that thread,
 * so player control calls are handled there one at a time. Each decoded frame fires
 * onFrameAvailable, which requests a render, and onDrawFrame on the GL thread latches the frame,
 * derives elapsed time and calls nativeRender. release destroys the native engine on the GL
 * thread, waits for that, then tears down listeners, the handler thread and the player.
 */
package com.vivo.videoshortprocess.videoprocess;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;

import com.vivo.videoshortprocess.ImageProcessRender;
import com.vivo.videoshortprocess.ImageProcessRenderEngine;
import com.vivo.videoshortprocess.ImageProcessSurfaceView;
import com.vivo.videoshortprocess.Utils;
import com.vivo.videoshortprocess.particle.NdkJniUtils;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.EngineLog;

/**
 * mImageEngine, mHandle and the listener and handler members used here come from
 * ImageProcessSurfaceView and are filled in by the constructor.
 */
public class VideoGLSurfaceView extends ImageProcessSurfaceView {

    private final String TAG = "VideoGLSurfaceView";
    /**
     * Message codes handled by PlayerHandler.handleMessage on the handler thread.
     */
    private final int MESSAGE_INIT = 0;
    private final int MESSAGE_START = 1;
    private final int MESSAGE_PAUSE = 2;
    VideoRenderer mVideoRender = null;
    /**
     * Created eagerly and shared with the renderer; release frees it and sets it to null, after
     * which the methods that check for null do nothing.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Optional separate sound track; when it is set, the start message mutes the video player and
     * plays this instead.
     */
    private MediaPlayer mAudioPlayer = null;
    /**
     * Cleared at the start of every handleDataSource and set only after prepare succeeds; it gates
     * position, duration, seek, start and pause.
     */
    private boolean mIsMediaPrepared = false;
    /**
     * Guarded by mSurfaceLock: set by onSurfaceCreated on the GL thread and waited on by
     * handleDataSource on the handler thread.
     */
    private boolean mIsSurfaceCreated = false;
    private Object mSurfaceLock = new Object();

    PlayerHandler mPlayerHandler = null;
    HandlerThread mHandlerThread = null;
    /**
     * Last path given to setDataSource; onSurfaceCreated loads it again so a new surface gets a
     * player bound to its new texture.
     */
    private String mVideoPath = null;
    /**
     * Frame clock for onDrawFrame: -1 means the next frame restarts the clock at 0; mIdxFrame
     * counts frames since then, and mDuration with mLastPosition detect a loop back to the start.
     */
    private long mFirstFrameTime = -1;
    private long mIdxFrame = 0;
    private int mDuration = -1;
    private long mLastPosition = -1;
    private Utils.VideoInfo mVideoInfo = null;
    private NdkJniUtils mParticleSdkJni = null;
    /**
     * Stays 0 until onSurfaceChanged prepares it; touch forwarding and shutDown do nothing while
     * it is 0.
     */
    private long mParticleSdkHandle;
    private String mParticleSdkResPath = null;
    private String mParticleSdkParamPath = null;
    private OnRenderStateListener mOnRenderStateListener;

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The client version must be set before setRenderer, and the render mode can only be set
        // after it, so this order is needed.
        setEGLContextClientVersion(2);
        mImageEngine = new ImageProcessRenderEngine();
        // The renderer gets the same player so that onSurfaceCreated can point the decoder at the
        // texture surface.
        mVideoRender = new VideoRenderer(context, mImageEngine, mMediaPlayer);
        setRenderer(mVideoRender);
        mMediaPlayer.setLooping(true);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // mPlayerHandler is still null here, so only the superclass pause runs and no pause
        // message is queued.
        onPause();
        mImageProcessEngineListener = new ImageProcessEngineListener(this);
        mVivoImageProcessHandler = new VivoImageProcessHandler();
        mSaveEffectFinishedRunnable = new VivoEffectRunnable(this, true);
        mImageProcessRenderListener = new ImageProcessRenderListener(this);
        mVideoRender.setImageProcessRenderListener(mImageProcessRenderListener);
        // createEngine later copies the native handle to the renderer only if the renderer's
        // handle is still 0.
        mVideoRender.setHandle(mHandle);
        mImageEngine.setEffectNotify(mImageProcessEngineListener);
        // The handler thread runs prepare, start and pause off the caller's thread;
        // handleDataSource may block here while waiting for the surface.
        mHandlerThread = new HandlerThread("Video HandleThread");
        mHandlerThread.start();
        mPlayerHandler = new PlayerHandler(mHandlerThread.getLooper());
    }

    @Override
    public void createEngine() {
        mHandle = mImageEngine.nativeCreateEngine(false, Build.HARDWARE);
        if (mVideoRender.getHandle() == 0) {
            mVideoRender.setHandle(mHandle);
        }
    }

    /**
     * The particle object must exist before the surface is sized, because onSurfaceChanged
     * prepares its handle only when mParticleSdkJni is not null.
     */
    public void createEngine(boolean isUseParticle) {
        if (isUseParticle) {
            mParticleSdkJni = new NdkJniUtils();
        }
        createEngine();
    }

    /**
     * Returns 0 until prepared, and maps a position equal to the duration to 0, e.g. 10000 of
     * 10000 reads as 0, so a finished clip reports its start; handleDataSource seeks to this value
     * after prepare.
     */
    public int getCurrentPosition() {
        int pos = 0;
        if (mMediaPlayer != null && mIsMediaPrepared) {
            pos = mMediaPlayer.getCurrentPosition();
            int dur = mMediaPlayer.getDuration();
            if (pos == dur) {
                pos = 0;
            }
        }

        return pos;
    }

    /**
     * Unlike getCurrentPosition, reads the player without checking that it is prepared and without
     * mapping the end to 0.
     */
    public int getCurrentTime() {
        int pos = 0;
        if (mMediaPlayer != null) {
            pos = mMediaPlayer.getCurrentPosition();
        }
        return pos;
    }

    public int getDuration() {
        int dur = 0;
        if (mMediaPlayer != null && mIsMediaPrepared) {
            dur = mMediaPlayer.getDuration();
        }

        return dur;
    }

    @Override
    public Object getSyncObject() {
        return mVideoRender == null ? null: mVideoRender.getSyncObject();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * Touch input is forwarded to the particle SDK only once its handle has been prepared.
     */
    public void onLBtnDown(int x, int y) {
        if (mParticleSdkJni != null && mParticleSdkHandle != 0) {
            mParticleSdkJni.onLBtnDown(mParticleSdkHandle, x, y);
        }
    }

    public void onLBtnUp(int x, int y) {
        if (mParticleSdkJni != null && mParticleSdkHandle != 0) {
            mParticleSdkJni.onLBtnUp(mParticleSdkHandle, x, y);
        }
    }

    public void onMouseMove(int x, int y) {
        if (mParticleSdkJni != null && mParticleSdkHandle != 0) {
            mParticleSdkJni.onMouseMove(mParticleSdkHandle, x, y);
        }
    }

    /**
     * Pauses the GL thread and then queues a pause message; onResume does not restart playback, so
     * callers must call start again.
     */
    @Override
    public void onPause() {
        EngineLog.info(TAG, "onPause()");
        super.onPause();
        pause();
    }

    @Override
    public void onResume() {
        EngineLog.info(TAG, "onResume()");
        super.onResume();
    }

    /**
     * Asynchronous: the player is paused later on the handler thread, and only if it is prepared
     * and playing.
     */
    public void pause() {
        EngineLog.info(TAG, "pause()");
        if (mPlayerHandler != null) {
            mPlayerHandler.sendEmptyMessage(MESSAGE_PAUSE);
        }
    }
    /**
     * Set on the GL thread under the local lock in release, and read under it by the waiting
     * caller.
     */
    private boolean mIsEngineDestroy = false;
    @Override
    public void release() {
        Object lock = new Object();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (mImageEngine != null) {
                        mImageEngine.nativeDestroyEngine(mHandle);
                    }
                    mIsEngineDestroy = true;
                    lock.notifyAll();
                    EngineLog.info(TAG, "release() nativeDestroyEngine");
                }
            }
        });

        // Checking mIsEngineDestroy under the lock covers the case where the GL event already ran
        // and notified before this wait started.
        synchronized (lock) {
            try {
                if (!mIsEngineDestroy) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After the native engine is gone, the renderer, handler, engine callbacks and listeners
        // are released and nulled, and the handle is zeroed.
        EngineLog.info(TAG, "release() <--");
        if (mVideoRender != null) {
            mVideoRender.release();
            mVideoRender = null;
        }

        if (mVivoImageProcessHandler != null) {
            mVivoImageProcessHandler.removeCallbacks(mSaveEffectFinishedRunnable);
            mVivoImageProcessHandler = null;
        }
        if (mImageEngine != null) {
            mImageEngine.setEffectNotify(null);
            mImageEngine = null;
        }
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

        // quitSafely lets messages already queued run first, and join waits for them, so no
        // handler message touches the player once it is released below.
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            try {
                mHandlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mHandlerThread = null;
        }

        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Ignored unless the player is prepared and playing.
     */
    public void seek(int pos) {
        EngineLog.debug(TAG, "seek position=" + pos);
        if (null != mMediaPlayer && mIsMediaPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(pos);
        }
    }

    /**
     * Loads and prepares the asset synchronously on the calling thread, looping; an IOException is
     * only logged, leaving the player unprepared.
     */
    public void setAudioSource(AssetManager am, String file) {
        if (mAudioPlayer == null && am != null && file != null) {
            mAudioPlayer = new MediaPlayer();
        }
        try {
            AssetFileDescriptor afd = am.openFd(file);
            mAudioPlayer.reset();
            mAudioPlayer.setLooping(true);
            mAudioPlayer.setDataSource(afd);
            mAudioPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops any init still queued so only the latest path is loaded, and clears the frame flag so
     * onDrawFrame renders nothing until the new source delivers a frame.
     */
    public void setDataSource(String path) {
        EngineLog.info(TAG, "setDataSource(" + path + ")");
        mPlayerHandler.removeMessages(MESSAGE_INIT);
        Message msg = new Message();
        msg.what = MESSAGE_INIT;
        msg.obj = path;
        mPlayerHandler.sendMessage(msg);
        mVideoRender.mIsFrameAvailable = false;
        mVideoPath = path;
    }

    /**
     * The particle area takes x and width from the image and grows y and height by twice
     * textProportionXCenter, truncated to int; e.g. y 100, height 400, value 10 gives 120 and 420.
     */
    @Override
    public void setImageLocationParams(float imgProportionX, float imgProportionY, float imgWidth, float imgHeight,
            float iconProportionXLeft, float iconProportionYTop, float iconWidth, float iconHeight,
            float textProportionXCenter, float textProportionYTop, float textWidth, float textHeight,
            float cloudProportionXLeft, float cloudProportionYTop, float cloudWidth, float cloudHeight) {
        super.setImageLocationParams(imgProportionX, imgProportionY, imgWidth, imgHeight, iconProportionXLeft, iconProportionYTop,
                iconWidth, iconHeight, textProportionXCenter, textProportionYTop, textWidth, textHeight,
                cloudProportionXLeft, cloudProportionYTop, cloudWidth, cloudHeight);
        if (mParticleSdkJni != null) {
            mParticleSdkJni.setShowLocationParams(mParticleSdkHandle, 1,
                    (int)imgProportionX, (int)(imgProportionY + 2 * textProportionXCenter),
                    (int)imgWidth, (int)(imgHeight + 2 * textProportionXCenter));
        }
    }

    public void setOnRenderStateListener(OnRenderStateListener l) {
        mOnRenderStateListener = l;
    }

    /**
     * Read in onSurfaceChanged, so they take effect only if set before the surface is sized.
     */
    public void setParticleConfigPath(String resPath, String paramPath) {
        mParticleSdkResPath = resPath;
        mParticleSdkParamPath = paramPath;
    }

    public void shutDown() {
        if (mParticleSdkJni != null && mParticleSdkHandle != 0) {
            mParticleSdkJni.shutDown(mParticleSdkHandle);
        }
    }

    /**
     * Posted 5 ms late on the handler thread; since messages run in order, a start posted after
     * setDataSource runs only after handleDataSource returns.
     */
    public void start() {
        EngineLog.info(TAG, "start()");
        if (mPlayerHandler != null) {
            mPlayerHandler.sendEmptyMessageDelayed(MESSAGE_START, 5);
        }
    }

    public class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the handler thread. It blocks until onSurfaceCreated has made the texture, then
         * prepares the player synchronously. A source that cannot be opened, read or prepared
         * leaves the player unprepared.
         */
        public void handleDataSource(String path) {
            mIsMediaPrepared = false;
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Without video info the data source stays set but unprepared, so start and pause
            // leave the video player alone.
            mVideoInfo = Utils.getVideoInfo(path);
            if (mVideoInfo == null) {
                return;
            }
            synchronized (mSurfaceLock) {
                EngineLog.info(TAG, "handleDataSource(),  mIsSurfaceCreated:" + mIsSurfaceCreated);
                // wait until the GL surface and its texture exist
                while (!mIsSurfaceCreated) {
                    mSurfaceLock.notifyAll();
                    try {
                        mSurfaceLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                EngineLog.warn(TAG, "handleDataSource(), mTextureID:"+mVideoRender.mTextureID+",width:"+ mVideoInfo.width
                        +",mVideoHeight:"+ mVideoInfo.height+",rotation:"+ mVideoInfo.rotation);
                // Registers the texture with unrotated size and no transform; onDrawFrame
                // registers it again on every frame with rotated size and the texture matrix.
                if(mVideoRender.mTextureID > 0){
                    setRenderSourceByTexture(mVideoRender.mTextureID, mVideoInfo.width, mVideoInfo.height, true,
                            null, 0);
                }
                try {
                    mMediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The flag is set before the seek so that getCurrentPosition reads the player
                // instead of returning 0.
                mIsMediaPrepared = true;
                mMediaPlayer.seekTo(getCurrentPosition());
                mSurfaceLock.notifyAll();
                // Forces the next drawn frame to restart the clock at 0; mDuration feeds the loop
                // detection in onDrawFrame.
                mFirstFrameTime = -1;
                mDuration = mMediaPlayer.getDuration();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_INIT:
                    String path = (String) msg.obj;
                    handleDataSource(path);
                    break;
                case MESSAGE_START:
                    // Starts only a prepared player that is not already playing; if preparation
                    // failed this does nothing for the video.
                    if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && mIsMediaPrepared) {
                        mMediaPlayer.start();
                    }
                    if (mAudioPlayer != null) {
                        mMediaPlayer.setVolume(0, 0);
                        mAudioPlayer.start();
                    }
                    break;
                case MESSAGE_PAUSE:
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying() && mIsMediaPrepared) {
                        mMediaPlayer.pause();
                    }
                    if (mAudioPlayer != null) {
                        mAudioPlayer.pause();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * onRenderBegin is called from onFrameAvailable, while the indexed begin and onRenderFinished
     * bracket nativeRender on the GL thread.
     */
    public interface OnRenderStateListener {
        void onRenderBegin();

        void onRenderBeginWithInx(long inx);

        void onRenderFinished();
    }

    public class VideoRenderer extends ImageProcessRender implements SurfaceTexture.OnFrameAvailableListener {

        private final String TAG = "VideoRenderer";
        private SurfaceTexture mSurface;
        private MediaPlayer glMediaPlayer;
        /**
         * Stays -1 until onSurfaceCreated generates the texture; handleDataSource registers it
         * only when positive.
         */
        protected int mTextureID = -1;
        /**
         * Set by onFrameAvailable and cleared only by setDataSource, so after the first frame
         * every draw updates and renders.
         */
        private boolean mIsFrameAvailable = false;

        /**
         * 4x4 texture transform filled by getTransformMatrix for each latched frame.
         */
        float[] mTexMat = new float[16];

        public VideoRenderer(Context context, ImageProcessRenderEngine imageEngine,
                MediaPlayer mp) {
            super(context, imageEngine);
            glMediaPlayer = mp;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // mSyncObject is shared with onFrameAvailable and handed to outside callers through
            // getSyncObject.
            synchronized (mSyncObject) {
                if (mIsFrameAvailable) {
                    mSurface.updateTexImage();
                    mSurface.getTransformMatrix(mTexMat);
                    VideoGLSurfaceView.this.setRenderSourceByTexture(mVideoRender.mTextureID, mVideoInfo.widthRotated,
                            mVideoInfo.heightRotated, true, mTexMat, 0);
                    // Elapsed wall time in milliseconds since the clock last restarted, passed to
                    // nativeRender.
                    long time = System.currentTimeMillis() - mFirstFrameTime;
                    long currentPosition = mMediaPlayer.getCurrentPosition();
                    EngineLog.info(TAG, "onDrawFrame: " + currentPosition);
                    // restart the frame clock on the first frame or when playback looped back
                    if (mFirstFrameTime < 0 || mLastPosition - currentPosition > mDuration / 2) {
                        mFirstFrameTime = System.currentTimeMillis();
                        mIdxFrame = 0;
                        time = 0;
                    }
                    mLastPosition = currentPosition;
                    EngineLog.info(TAG, "onDrawFrame, time:" + time + ",CurrentPosition:"
                            +mMediaPlayer.getCurrentPosition() + ",idxFrame:"+mIdxFrame);
                    if (mOnRenderStateListener != null) {
                        mOnRenderStateListener.onRenderBeginWithInx(mIdxFrame);
                    }
                    VideoGLSurfaceView.this.mImageEngine.nativeRender(VideoGLSurfaceView.this.mHandle, time);
                    if (mParticleSdkJni != null) {
                        mParticleSdkJni.onPaint(mParticleSdkHandle, 20);
                    }
                    if (mOnRenderStateListener != null) {
                        mOnRenderStateListener.onRenderFinished();
                    }
                    mIdxFrame++;
                }
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // The flag is set under the same lock that onDrawFrame holds, so a draw sees either
            // the old or the new state as a whole.
            synchronized (mSyncObject) {
                if (mOnRenderStateListener != null) {
                    mOnRenderStateListener.onRenderBegin();
                }
                VideoGLSurfaceView.this.requestRender();
                mIsFrameAvailable = true;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            EngineLog.info(TAG, "onSurfaceChanged: width:" + width + " height:" + height);
            // Prepares the particle handle for the new size, passing the current handle, and then
            // loads its parameter file.
            if (mParticleSdkJni != null) {
                mParticleSdkHandle = mParticleSdkJni.prepare(mParticleSdkHandle, 0, null, width, height,
                        mParticleSdkResPath);
                mParticleSdkJni.onUpdataIPFFromFile(mParticleSdkHandle, mParticleSdkParamPath);
            }
            super.onSurfaceChanged(gl, width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            EngineLog.info(TAG, "onSurfaceCreated");
            // SurfaceTexture needs an external OES texture; minification uses nearest and
            // magnification linear filtering.
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            mTextureID = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,
                    GL10.GL_NEAREST);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER,
                    GL10.GL_LINEAR);

            mSurface = new SurfaceTexture(mTextureID);
            mSurface.setOnFrameAvailableListener(this);
            Surface surface = new Surface(mSurface);
            glMediaPlayer.setSurface(surface);
            surface.release();

            // Wakes handleDataSource, which may be waiting on mSurfaceLock for this flag.
            synchronized (mSurfaceLock) {
                mIsSurfaceCreated = true;
                mSurfaceLock.notifyAll();
            }
            EngineLog.info(TAG, "onSurfaceCreated, 1 mIsSurfaceCreated:"+mIsSurfaceCreated);
            // Reloads the last path so the player is prepared again against this surface; a
            // duplicate init still queued is removed by setDataSource.
            setDataSource(mVideoPath);
        }
    }
}
