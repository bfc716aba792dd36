package app.vr;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Something VrRenderer draws: meshes of interleaved x,y,z,u,v triangles with one texture each.
 * buildMesh runs on the GL thread for every new surface, then uploadTexture, prepareDraw and draw
 * for every frame. attributes holds (uniform name, value) pairs that prepareDraw fills.
 */
public abstract class GlRenderable {
	private static final int STRIDE = 5 * 4;

	protected int attributeCount;
	protected GlProgram program;
	protected List<VertexData> vertexDataList = new ArrayList<>();
	protected List<Object> attributes = new ArrayList<>();
	private final float[] matrix = new float[16];
	private final float[] mvpMatrix = new float[16];

	public abstract void buildMesh() throws Exception;

	public abstract void uploadTexture();

	public abstract void prepareDraw();

	/**
	 * Draws every mesh; the matrix attribute is put behind the projection.
	 */
	public void draw(float[] projectionMatrix) {
		GLES20.glUseProgram(program.programId);
		for (int i = 0; i + 1 < attributes.size(); i += 2) {
			FloatBuffer value = ((FloatBuffer) attributes.get(i + 1)).duplicate();
			value.position(0);
			value.get(matrix);
			if (VrRenderer.matrixSlot.equals(attributes.get(i))) {
				Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, matrix, 0);
				System.arraycopy(mvpMatrix, 0, matrix, 0, 16);
			}
			GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program.programId, (String) attributes.get(i)), 1, false, matrix, 0);
		}
		for (VertexData data : vertexDataList) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, data.buffers[0]);
			GLES20.glVertexAttribPointer(program.positionHandle, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
			GLES20.glEnableVertexAttribArray(program.positionHandle);
			GLES20.glVertexAttribPointer(program.textureCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, 3 * 4);
			GLES20.glEnableVertexAttribArray(program.textureCoordHandle);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, data.textures[0]);
			GLES20.glUniform1i(program.textureHandle, 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, data.buffers[1]);
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}
}
