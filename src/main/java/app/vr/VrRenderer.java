package app.vr;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.vivo.videoshortprocess.GLTextureView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.util.EngineLog;

/**
 * Draws the renderables of a GlView from its centre through a perspective projection whose far
 * plane lies beyond the panorama sphere.
 */
public class VrRenderer implements GLTextureView.Renderer {
	private static final String TAG = "VrRenderer";
	/**
	 * Attribute slot of the view matrix; it reaches the shader as u_Matrix, behind the projection.
	 */
	public static final String matrixSlot = "u_Matrix";

	private final ArrayList<GlRenderable> renderables = new ArrayList<>();
	private final float[] projectionMatrix = new float[16];

	public void addRenderable(GlRenderable renderable) {
		renderables.add(renderable);
	}

	/**
	 * Meshes are rebuilt for every new context.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		for (GlRenderable renderable : renderables) {
			try {
				renderable.vertexDataList.clear();
				renderable.buildMesh();
			} catch (Exception e) {
				EngineLog.errorWithThrowable(TAG, "buildMesh", e);
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		Matrix.perspectiveM(projectionMatrix, 0, 70f, (float) width / height, 1f, 10000f);
	}

	@Override
	public boolean onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		for (GlRenderable renderable : renderables) {
			renderable.uploadTexture();
			renderable.prepareDraw();
			renderable.draw(projectionMatrix);
		}
		return true;
	}

	@Override
	public void onSurfaceDestroyed() {
	}
}
