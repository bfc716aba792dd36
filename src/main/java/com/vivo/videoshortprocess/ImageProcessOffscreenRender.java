/*
 * Wraps one native image-effect engine that renders without an on-screen surface. It owns an
 * ImageProcessRenderEngine and keeps the long handle returned by createEngine, passing that handle
 * as the first argument of every native call it forwards. Engine callbacks arrive through a
 * private ImageProcessEngineListener registered in the constructor. That bridge relays them here,
 * and from here they go to the optional IImageProcessOffscreenListener. createEngine must run
 * before the forwarding methods, because until then mHandle is 0. release destroys the native
 * engine and cuts the callback chain.
 */
package com.vivo.videoshortprocess;

import android.graphics.Bitmap;
import android.os.Build;

import app.util.EngineLog;

public class ImageProcessOffscreenRender {
	static private final String TAG = "ImageProcessOffscreenRender";
	
	/**
	 * Created in the constructor and set to null by release. Every forwarding method except pause
	 * dereferences it unchecked, so those methods must not be called after release.
	 */
	private ImageProcessRenderEngine mImageEngine = null;
	/**
	 * A value of 0 means createEngine has not run yet or release has reset it; pause relies on
	 * that value to skip the native call.
	 */
	private long mHandle = 0;
	
	/**
	 * May stay null, in which case the notify methods below only log.
	 */
	private IImageProcessOffscreenListener mImageProcessOffscreenListener = null;	
	/**
	 * Lock object exposed through getSyncObject so callers can share one monitor.
	 */
	private Object mSyncObject = new Object();
	private ImageProcessEngineListener mImageProcessEngineListener = null;
	
	public ImageProcessOffscreenRender() {
		EngineLog.debug(TAG, "test vivo image process engine ImageProcessOffscreenRender <--");
		
		mImageEngine = new ImageProcessRenderEngine();
		// The bridge keeps a back reference to this object until release calls detach.
		mImageProcessEngineListener = new ImageProcessEngineListener(this);
		mImageEngine.setEffectNotify(mImageProcessEngineListener);
		
		EngineLog.debug(TAG, "test vivo image process engine ImageProcessOffscreenRender -->");
	}
	
	private IImageProcessOffscreenListener getImageProcessListener() {
		return mImageProcessOffscreenListener;
	}

   /**
    * Passes true as bVideo and the Build.HARDWARE string; the returned handle is what all later
    * forwarding calls use.
    */
   public void createEngine() {
	   mHandle = mImageEngine.nativeCreateEngine(true, Build.HARDWARE);
	}
	
	public long decodeImage(String strSourcePath, int nWaterMarkRotation, int effectType) {
		return mImageEngine.nativeDecodeImage(mHandle, strSourcePath, nWaterMarkRotation, effectType);
	}
	
	public int getMaxTextureSize() {
		return mImageEngine.nativeGetMaxTextureSize(mHandle);
	}
	
	public Object getSyncObject() {
		return mSyncObject;
	}
	
	/**
	 * The listener field is read into a local once, so the null check and the call see the same
	 * object even if setImageProcessListener runs concurrently.
	 */
	public void notifyFirstRenderFinish() {
		EngineLog.error(TAG, "test vivo image process engine notifyFirstRenderFinish <--");
		
		IImageProcessOffscreenListener listener = getImageProcessListener();
		if (listener != null) {
			listener.notifyFirstRenderFrameFinished();
		}
	}
	
	public void notifyNativeDecodeImageFailed() {
		EngineLog.error(TAG, "test vivo image process engine notifyNativeDecodeImageFailed <--");
		
		IImageProcessOffscreenListener listener = getImageProcessListener();
		if (listener != null) {
			listener.notifyNativeDecodeImageFailed();
		}
	}
	
	public void notifySaveEffectFinish() {
		EngineLog.error(TAG, "test vivo image process engine notifySaveEffectFinish <--");
		
		IImageProcessOffscreenListener listener = getImageProcessListener();
		if (listener != null) {
			listener.notifySaveEffectFinished();
		}
		EngineLog.error(TAG, "test vivo image process engine notifySaveEffectFinish -->");
	}
	
	/**
	 * Uses the same native save entry as notifySaveImageToBitmap, but with a save path and a null
	 * output bitmap; saveBitmap fills the source-bitmap slot and the four floats pass through
	 * unchanged.
	 */
	public void notifySaveImage(String strSavePath, Bitmap  saveBitmap, float fBrightness, float fContrast, float fSaturation, float fTemperature) {
		mImageEngine.nativeNotifySaveImage(mHandle, strSavePath, null, saveBitmap, fBrightness, fContrast, fSaturation, fTemperature);
	}
	
	/**
	 * This is the opposite split: null path, outBitmap as destination and orgBitmap as source.
	 */
	public void notifySaveImageToBitmap(Bitmap outBitmap, Bitmap orgBitmap, float fBrightness, float fContrast, float fSaturation, float fTemperature) {
		mImageEngine.nativeNotifySaveImage(mHandle, null, outBitmap, orgBitmap, fBrightness, fContrast, fSaturation, fTemperature);
	}
	
	public void notifySetEffects() {
		mImageEngine.nativeNotifySetEffects(mHandle);
	}
	
	/**
	 * Guarded by mHandle, so calling this before createEngine or after release does nothing.
	 */
	public void pause() {
		if (mHandle != 0) {
			mImageEngine.nativePause(mHandle);
		}
	}
	
	/**
	 * Order matters. The native engine is destroyed while the handle is still valid, then the
	 * engine's notify reference is cleared, and then the bridge is detached so a late callback on
	 * it returns early. Both blocks are null-guarded, so a second release only rewrites mHandle to
	 * 0.
	 */
	public void release() {
		if (mImageEngine != null) {
			mImageEngine.nativeDestroyEngine(mHandle);
			mImageEngine.setEffectNotify(null);
			mImageEngine = null;
		}
		
		if (mImageProcessEngineListener != null) {
			mImageProcessEngineListener.detach();
			mImageProcessEngineListener = null;
		}
		
		mHandle = 0;
	}

	public void setBlurFilter(int nMode, int nIntensity, float fCirX, float fCirY, float fCirZ, 
			float fRadiux, float fRadiuy, int nBlendMode, Bitmap mask, Bitmap blurMap, float fBlurAmount,
			boolean isBlurModeMore, boolean bShowMask) {
		mImageEngine.nativeSetBlurFilter(mHandle, nMode, nIntensity, fCirX, fCirY,
				fCirZ, fRadiux, fRadiuy, nBlendMode, mask, blurMap, fBlurAmount, isBlurModeMore, bShowMask);
	}
	
	public void setClearColor(float fRed, float fGreen, float fBlue, float fAlpha) {
		mImageEngine.nativeSetClearColor(mHandle, fRed, fGreen, fBlue, fAlpha);
	}

	public void setContinuousMode(boolean bContinuousMode) {
        mImageEngine.nativeSetContinuousMode(mHandle, bContinuousMode);
	}

	public void setEffectProp(int nEffectType, Object propData) {
		mImageEngine.nativeSetEffectProp(mHandle, nEffectType, propData);
	}

	public void setGrayMask(Bitmap maskBitmap) {
		mImageEngine.nativeSetGrayMask(mHandle, maskBitmap);
	}

	public void setImageFilter(int filterIndex, boolean bGrayVersion, Bitmap filterBitmapFront, int filterListCount, int index, Bitmap overlayFilterBitmap, int width, int height, float intensity) {
		mImageEngine.nativeSetImageFilter(mHandle, filterIndex, bGrayVersion, filterBitmapFront, filterListCount, index, overlayFilterBitmap, width, height, intensity);
	}
	
	public void setImageLocationParams(float fParalaxScale, float fScaleX, float fScaleY, float fRotateX, float fRotateY, 
			  float fRotateZ, float fTranslateX, float fTranslateY, float fCirX, float fCirY, float fCirZ, float fFilletRadius, 
			  float fT, float fB, float fL, float fR) {
		
		mImageEngine.nativeSetImageLocationParams(mHandle, fParalaxScale, fScaleX, fScaleY, fRotateX, fRotateY,
				fRotateZ, fTranslateX, fTranslateY, fCirX, fCirY, fCirZ, fFilletRadius, fT, fB, fL, fR);
	}

	public void setImageProcessListener(IImageProcessOffscreenListener listener){
		mImageProcessOffscreenListener = listener;
	}
	
	public void setOrgDecodeImageSourceFromOutside(Bitmap orgBitmap, int width, int height) {
		mImageEngine.nativeSetOrgDecodeImageSourceFromOutside(mHandle, orgBitmap, width, height);
	}
	
	public void setRenderSource(Bitmap  bitmap, int nTextureId, int nInTexWidth, int nInTexHeight, int nTexOrientation) {
		mImageEngine.nativeSetRenderSource(mHandle, bitmap, nTextureId, nInTexWidth, nInTexHeight, nTexOrientation);
	}
	
	/**
	 * notifyFirstRenderFrameFinished, notifyNativeDecodeImageFailed and notifySaveEffectFinished
	 * are invoked from the matching notify methods above.
	 */
	public interface IImageProcessOffscreenListener {
		public void notifyRenderThreadLaunchFinished();
		public void notifyFirstRenderFrameFinished();
		public void notifyNativeDecodeImageFailed();
		public void notifySaveEffectFinished();
	}
	
	/**
	 * Static nested, so it holds no implicit reference to the outer object. Its one explicit
	 * reference is dropped by detach, after which each callback returns immediately.
	 */
	private static class ImageProcessEngineListener implements ImageProcessRenderEngine.ImageProcessNotify {
		private ImageProcessOffscreenRender mOffscreenRender = null;

		ImageProcessEngineListener(ImageProcessOffscreenRender render) {
			mOffscreenRender = render;
		}

		public void detach() {
			mOffscreenRender = null;
		}

		@Override
		public void notifyFirstRenderFinish() {
			if (mOffscreenRender == null) return;
			mOffscreenRender.notifyFirstRenderFinish();
		}
		
		@Override
		public void notifyNativeDecodeImageFailed() {
			if (mOffscreenRender == null) return;
			mOffscreenRender.notifyNativeDecodeImageFailed();	
		}

		@Override
		public void notifySaveEffectFinish() {
			EngineLog.error(TAG, "test vivo image process engine ImageProcessEngineListener notifyFirstRenderFinish <--");
			
			if (mOffscreenRender == null) return;
			
			mOffscreenRender.notifySaveEffectFinish();
			EngineLog.error(TAG, "test vivo image process engine ImageProcessEngineListener notifyFirstRenderFinish -->");
		}
	}
}
