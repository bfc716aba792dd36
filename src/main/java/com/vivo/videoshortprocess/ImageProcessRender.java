/*
 * Adapts a native engine to a GLSurfaceView renderer. It creates no engine; it draws with a handle
 * injected through setHandle, which the owner must supply before frames render. Draw and resize
 * calls run under mSyncObject, which getSyncObject exposes so other threads can serialize their
 * engine calls against the GL thread.
 */
package com.vivo.videoshortprocess;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.EngineLog;

public class ImageProcessRender implements GLSurfaceView.Renderer  {
	private final String TAG = "ImageProcessRender";
	
    private Context mContext = null;
    private ImageProcessRenderEngine mImageEngine = null;
    /**
     * Protected so subclasses can lock on the same monitor; release sets it to null.
     */
    protected Object mSyncObject = new Object();  
    private long mHandle = 0;
    private IImageProcessRenderListener mImageProcessRenderListener = null;
    
    public ImageProcessRender(Context context, ImageProcessRenderEngine engine) {
    	mImageEngine = engine;
	}
    
    public long getHandle() {
    	EngineLog.debug(TAG, "test vivo image process engine ImageProcessRender getHandle mHandle:" + mHandle);
    	
    	return mHandle;
    }

    public Object getSyncObject() {
        return mSyncObject;
	}

    @Override
	public void onDrawFrame(GL10 gl) {
		synchronized (mSyncObject) {
			// Passes 0 as the render time on every frame.
			mImageEngine.nativeRender(mHandle, 0);
		}
	}

    @Override
	public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight) {
		EngineLog.debug(TAG, "test vivo image process engine ImageProcessRender onSurfaceChanged mImageProcessRenderListener: " + mImageProcessRenderListener);
		
		synchronized (mSyncObject) {
	        mImageEngine.nativeSurfaceChanged(mHandle, nWidth, nHeight);
	        
	    	// Notified inside the lock after the native engine has taken the new size, so the
	    	// callback sees the resize already applied.
	    	if (mImageProcessRenderListener != null) {
	    		mImageProcessRenderListener.notifySurfaceChanged();
	    	}
		}
	}

    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
    
	public void pause() {
		mImageEngine.nativePause(mHandle);
	}
	
	/**
	 * Drops references only and does not destroy the native engine, whose handle was supplied
	 * through setHandle.
	 */
	public void release() {
		mHandle = 0;
		mImageEngine = null;
		
		mSyncObject = null;

		mImageProcessRenderListener = null;
	}
	
	public void setHandle(long handle) {
		mHandle = handle;
		EngineLog.debug(TAG, "test vivo image process engine ImageProcessRender setHandle mHandle:" + mHandle);
	}

    public void setImageProcessRenderListener(IImageProcessRenderListener listener){
    	mImageProcessRenderListener = listener;
    }
    
   
    public interface IImageProcessRenderListener {
    	public void notifySurfaceChanged();
    } 
}
