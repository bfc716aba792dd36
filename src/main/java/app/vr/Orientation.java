package app.vr;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * The camera direction of the VR view: a yaw about the y axis and a pitch about the set axis, both
 * in radians, summed over every rotate call.
 */
public class Orientation {
	private float axisX = 1;
	private float axisY;
	private float axisZ;
	private float yaw;
	private float pitch;

	public void setAxis(float x, float y, float z) {
		axisX = x;
		axisY = y;
		axisZ = z;
	}

	/**
	 * dx turns left/right, dy up/down.
	 */
	public void rotate(float dx, float dy) {
		yaw += dx;
		pitch += dy;
	}

	/**
	 * A new 4x4 view matrix (pitch applied after yaw).
	 */
	public FloatBuffer getMatrix() {
		float[] matrix = new float[16];
		Matrix.setRotateM(matrix, 0, (float) Math.toDegrees(pitch), axisX, axisY, axisZ);
		Matrix.rotateM(matrix, 0, (float) Math.toDegrees(yaw), 0, 1, 0);
		return FloatBuffer.wrap(matrix);
	}
}
