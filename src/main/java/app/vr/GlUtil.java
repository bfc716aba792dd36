package app.vr;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * GL uploads of the VR view; each needs a current GL context.
 */
public class GlUtil {

	/**
	 * Returns the id of a static vertex buffer holding the floats.
	 */
	public static int createVertexBuffer(ArrayList<Float> data) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(data.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (Float value : data) {
			buffer.put(value);
		}
		buffer.position(0);
		int[] ids = new int[1];
		GLES20.glGenBuffers(1, ids, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.size() * 4, buffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		return ids[0];
	}

	/**
	 * Returns the id of a linear-filtered texture of the bitmap. The bitmap stays usable.
	 */
	public static int loadTexture(Bitmap bitmap) {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		return ids[0];
	}
}
