/*
 * Uploads bitmaps as mipmapped 2D OpenGL textures and deletes them by id. Both upload paths
 * generate a texture name and return 0 if that fails or the bitmap is null. Otherwise they bind,
 * set filters, upload level 0, build mipmaps and unbind. Only loadTexture(Bitmap) sets
 * clamp-to-edge wrapping; the resource and Context overloads go through loadTextureGL, which keeps
 * the default wrap.
 */
package com.zennevo.uiengine.keyguard.opengl.util;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;

import app.util.EngineLog;

public class TextureHelper {

	private static final String TAG = "TextureHelper";

	public static void deleteTexture(int textureId) {
		// Wraps the id in a one-element array as glDeleteTextures expects.
		GLES30.glDeleteTextures(1, new int[] { textureId }, 0);
	}

	private static Bitmap generateBitmap(Context context, int resourceId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the bitmap at its stored pixel size instead of scaling it to the screen density.
		options.inScaled = false;
		return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
	}

	public static int loadTexture(Context context, int resourceId) {
		return loadTextureGL(generateBitmap(context, resourceId));
	}

	/**
	 * The context is not used; this forwards straight to loadTextureGL.
	 */
	public static int loadTexture(Context context, Bitmap bitmap) {
		return loadTextureGL(bitmap);
	}
	
	public static int loadTexture(Bitmap bitmap) {
		final int[] textureId=new int[1];
		GLES30.glGenTextures(1, textureId,0);
		if(textureId[0]==0){
			EngineLog.warning(TAG, "Could not generate a new OpenGL textureId object.");
			return 0;
		}
		if(null==bitmap){
			// The name generated above is released before returning 0.
			GLES30.glDeleteTextures(1, textureId, 0);
			return 0;
		}
		GLES30.glBindTexture(GL_TEXTURE_2D, textureId[0]);
		// The mipmap min filter samples levels that exist only after glGenerateMipmap runs below,
		// which must follow the upload of level 0.
		GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES30.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		android.opengl.GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
		GLES30.glGenerateMipmap(GL_TEXTURE_2D);
		// The bitmap is not recycled: it comes from the resource cache, which hands it out again
		// (e.g. when a new surface uploads it once more).
		// Unbinds so later texture calls cannot change this texture.
		GLES30.glBindTexture(GL_TEXTURE_2D, 0);

		return textureId[0];
	}

	private static int loadTextureGL(Bitmap bitmap) {
		final int[] textureId = new int[1];
		GLES20.glGenTextures(1, textureId, 0);
		if (textureId[0] == 0) {
			EngineLog.warning(TAG, "Could not generate a new OpenGL texture object.");
			return 0;
		}
		if (null == bitmap) {
			EngineLog.warning(TAG, "Resource ID "+ " could not be decoded.");
			GLES20.glDeleteTextures(1, textureId, 0);
			return 0;
		}
		GLES20.glBindTexture(GL_TEXTURE_2D, textureId[0]);
		GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Uploads the bitmap as level 0, taking format and type from the bitmap itself.
		android.opengl.GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glGenerateMipmap(GL_TEXTURE_2D);
		GLES20.glBindTexture(GL_TEXTURE_2D, 0);

		return textureId[0];
	}
}
