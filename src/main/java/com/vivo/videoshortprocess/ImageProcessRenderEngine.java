/*
 * Declares the Java side of a native effect engine: it loads the native library on class
 * initialization and exposes native methods plus public-field parameter holders.
 * nativeCreateEngine returns a long handle. Every other instance method except
 * nativeGetEngineVersionNumber takes that handle as its first argument, and nativeDestroyEngine
 * ends its use. One ImageProcessNotify reference is kept for callbacks, set and cleared through
 * setEffectNotify.
 */
package com.vivo.videoshortprocess;

import android.graphics.Bitmap;

public class ImageProcessRenderEngine {
	private static final String TAG = "ImageProcessRenderEngine";
	/**
	 * Only stored in the shown code; the offscreen wrapper sets it to its bridge and back to null
	 * on release.
	 */
	private ImageProcessNotify mImageProcessNotify = null;

	static {
		// Runs once, on class initialization, before any native method, including the static
		// nativeIsImageFormatSupported, can run. If the library cannot be loaded,
		// UnsatisfiedLinkError is thrown and the class stays unusable.
		System.loadLibrary("LockscreenEffect");
	}

	public void setEffectNotify(ImageProcessNotify notify) {
		mImageProcessNotify = notify;
	}

	/**
	 * Frame description taken by nativeDrawFrame: input texture id and size, output size and
	 * effect timing.
	 */
	public static class RenderParams {
		public long effectEndTime;
		public long effectStartTime;
		public long effectTime;
		public int nInTexHeight;
		public int nInTexId; 
		public int nInTexWidth;
		public int nOutHeight; 
		public int nOutWidth; 
	}
	/**
	 * Describes one texture; nativeRenderVideoEffect2 takes a foreground and a background
	 * instance.
	 */
	public static class TextureParam {
		public int texId; /* 前景ID */
		public boolean bOesTexture; /* 纹理类型 */
		public int orientation; /* 纹理角度 */
		public boolean bHorFlip; /* 是否需要水平翻转 */
		public int width; /* 前景宽度 */
		public int height; /* 前景高度 */
		public float[] pfMat;

		/**
		 * Leaves pfMat null, so a transform matrix must be assigned separately when one is needed.
		 */
		public TextureParam(int nTextureId, boolean bOesTexture, int orientation, boolean bHorFlip, int width, int height) {
			texId = nTextureId;
			this.bOesTexture = bOesTexture;
			this.orientation = orientation;
			this.bHorFlip = bHorFlip;
			this.width = width;
			this.height = height;
		}
	}
	/**
	 * Shared base of LiquidParam, VrParam, MultiLayerParam and SpiritFreedParam, each adding its
	 * own fields to an effect time and intensity.
	 */
	public static class EffectBaseParam {
		public long effectTime;
		public float intensity;
	}

	/**
	 * Per-axis scale, rotation, translation and centre plus edge bounds and a zoom flag; all
	 * fields are zero or false until set.
	 */
	public static class ImageLocationParams {
		public boolean bZoom;
		public float bottom;
		public float centerX;
		public float centerY;
		public float centerZ;
		public float left;
		public float right;
		public float top;
		public float xRotate;
		public float xScale;
		public float xTranslate;
		public float yRotate;
		public float yScale;
		public float yTranslate;
		public float zRotate;
		public float zScale;
		public float zTranslate;
	}

	/**
	 * LiquidParam uses this shape both in its walls array and as waterContainer.
	 */
	public static class Wall {
		public float density;
		public float[] shapeArray;
	}
	
	/**
	 * Integer adjustments, unlike the float brightness, contrast, saturation and temperature
	 * passed to nativeNotifySaveImage.
	 */
	public static class AutoFixParam {
		public int brightness;
		public int contrast;
		public int saturation;
		public int temperature;
	}
	public static class LiquidParam extends EffectBaseParam {
		public float addWaterCenterX; 
		public float addWaterCenterY; 
		public float addWaterRadius; 
		public int backImageHeight; 
		public int backImageWidth; 
		public int backScaleType; 
		public float currentWaterRatio; 
		public int foregroundTexId; 
		public float gravityX; 
		public float gravityY; 
		public boolean isAddWater;
		public boolean isDeleteWater;
		public int needFresh; 
		public int updateRate; 
		public float viscosity; 
		public float waterAlpha; 
		public float waterAlphaThreshold; 
		public int LiquidColor; 
		public Wall[] walls; 
		public Wall waterContainer; 
	}
	public static class VrParam extends EffectBaseParam {
		/**
		 * Sixteen floats, the size of a 4x4 matrix; unlike the other fields it is non-null from
		 * construction.
		 */
		public float[] rotateMatrix = new float[16];
		public int bIsBackAnim; 
		public int bIsHoldLastFrame; 
		public int bIsManualPlay; 
		public float posX; 
		public float posY; 
		public float posZ; 
	}
	public static class MultiLayerParam extends EffectBaseParam {
		public int bIsBackAnim; 
		public int bIsHoldLastFrame; 
		public int bIsManualPlay; 
	}
	public static class SpiritFreedParam extends EffectBaseParam {
		public int bIsRepeat;
		public float centerX; 
		public float centerY; 
		public int playerCount; 
	}
	
	/**
	 * ImageProcessOffscreenRender implements these callbacks through its private bridge class.
	 */
	public interface ImageProcessNotify {
		public void notifyFirstRenderFinish();
		
		public void notifyNativeDecodeImageFailed();
		
		public void notifySaveEffectFinish();
	}
	
	/**
	 * The offscreen wrapper passes true for bVideo.
	 */
	public native long nativeCreateEngine(boolean bVideo, String hardwareType);
	public native void nativeDestroyEngine(long lHandle);
	public native long nativeDecodeImage(long lHandle, String strWaterMarkPath, int effectType, int waterMarkRotation);
	public native int nativeGetMaxTextureSize(long lHandle);
	/**
	 * The offscreen wrapper passes either a save name or an output bitmap, with null for the
	 * other, and bitmap as the source.
	 */
	public native long nativeNotifySaveImage(long lHandle, String strSaveName, Bitmap outBitmap, Bitmap bitmap, float fBrightness, float fContrast, float fSaturation, float fTemperature);
	public native long nativeNotifySetEffects(long lHandle);
	public native void nativePause(long lHandle);
	public native long nativeRender(long lHandle, long lCurrentRenderTime);
	public native long nativeSurfaceChanged(long lHandle, int nWidth, int nHeight);
	/**
	 * Takes no handle, so it can be called before nativeCreateEngine.
	 */
	public native String nativeGetEngineVersionNumber();
	/**
	 * Static, so it needs no instance, though the class initializer still loads the library first.
	 */
	public native static int nativeIsImageFormatSupported(String strImageFilePath);
	
	public native long nativeSetOrgDecodeImageSourceFromOutside(long lHandle, Bitmap bitmap, int effectType, int waterMarkRotation);
	public native long nativeSetRenderSourceFromOutside(long lHandle, Bitmap bitmap, int effectType, int waterMarkRotation);
	public native long nativeSetRenderSourceByTexture(long lHandle, int nTextureId, int nInTexWidth, int nInTexHeight, boolean bOesTexture, float pfMat[],
			                                         int orientation, boolean bHorFlip);
	public native long nativeSetRenderSource(long lHandle, Bitmap bitmap, int effectType, int nInTexWidth, int nInTexHeight, int orientation);

	public native long nativeDrawFrame(long lHandle, RenderParams renderParams);
	
	public native long nativeSetRenderSourceByPath(long lHandle, String strVideoFilePath, int effectType);
    public native void nativeSetContinuousMode(long lHandle, boolean bContinuousMode);

	public native long nativeHoldLastFrames(long lHandle, boolean bHoldLastFrames);	
	public native int nativeRenderVideoEffect(long lHandle, int nRenderEffect, boolean isManual, int nOutWidth, int nOutHeight, long lTime, int nHoldFrameCount, boolean bIncHoldFrameCount);
	public native int nativeRenderVideoEffectWithConvert(long lHandle, int nRenderEffect, boolean isManual, int nOutWidth, int nOutHeight, long lTime, int nHoldFrameCount, boolean bIncHoldFrameCount, boolean bNeedConvert);
	public native int nativeRenderVideoEffect2(long lHandle, TextureParam foreGround, TextureParam backGound, long lTime, int nOutWidth, int nOutHeight);
	/**
	 * The parameter object is typed as Object, so nothing at compile time ties its class to
	 * nRenderEffect.
	 */
	public native long nativeSetEffectProp(long lHandle, int nRenderEffect, Object objEffectParam);
	public native long nativeSetImageFilter(long lHandle, int nFilterID, boolean isDark, Bitmap filterBitmap, int filterLightMin, int filterDarkMin, Bitmap overlayFilterBitmap, int nWidth, int nHeight, float fAlpha);
	public native long nativeSetClearColor(long lHandle, float fRed, float fGreen, float fBlue, float fAlpha);

	public native long nativeSetBlurFilter(long lHandle, int nMode, int nIntensity, float fCirX, float fCirY, float fCirZ,
			                               float fRadiux, float fRadiuy, int nBlendMode, Bitmap mask, Bitmap blurMap,
			                               float fBlurAmount, boolean isBlurModeMore, boolean bShowMask);
	public native long nativeSetImageLocationParams(long lHandle, float fParalaxScale, float fScaleX, float fScaleY, float fRotateX, float fRotateY, 
			                                       float fRotateZ, float fTranslateX, float fTranslateY, float fCirX, float fCirY, float fCirZ,
			                                       float fFilletRadius, float fT, float fB, float fL, float fR);
	/**
	 * Takes location parameters as one Object instead of the flat float list of
	 * nativeSetImageLocationParams.
	 */
	public native long nativeSetImageLocationParamEx(long lHandle, Object objImageLocationParams);
	public native long nativeSetGrayMask(long lHandle, Bitmap bitmap);
}
