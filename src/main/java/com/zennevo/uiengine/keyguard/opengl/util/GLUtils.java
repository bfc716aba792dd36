/*
 * Keeps one global set of matrices in static arrays, so every caller shares the same camera,
 * projection and model state. A projection comes from frustumM, orthoM or perspectiveM, and a
 * camera comes from setLookAtM. translate, rotate and scale change the model matrix, which
 * pushMatrix and popMatrix save and restore. getFinalMatrix combines the three into one matrix.
 */
package com.zennevo.uiengine.keyguard.opengl.util;

import android.opengl.Matrix;

import java.util.Random;

public class GLUtils {
	private static float[] mLookAtM = new float[16];
	private static float[] mProjectionM = new float[16];
	static private float[] mMVPMatrix = new float[16];
	private static float[] mViewModelMatrix = new float[16];
	/**
	 * Made identity on first use by checkCurrentMatrix.
	 */
	private static float[] mModelMatrix;

	private static final int AMOUNT = 16;

	/**
	 * Ten saved matrices; mStackTop of -1 means empty, so an eleventh outstanding push indexes
	 * past the array.
	 */
	private static float mStack[][] = new float[10][16];
	private static int mStackTop = -1;

	private static void checkCurrentMatrix() {
		if (mModelMatrix == null)
			Matrix.setIdentityM(mModelMatrix = new float[16], 0);
	}

	public static void frustumM(float left, float right, float bottom, float top, float near, float far) {
		Matrix.frustumM(mProjectionM, 0, left, right, bottom, top, near, far);
	}

	public static float generateRandomFloat(float min, float max) {
		Random rand = new Random();
		// For min 2, max 5 and a draw of 0.5 the result is 3.5.
		return min + rand.nextFloat() * (max - min);
	}

	public static float[] getFinalMatrix() {
		checkCurrentMatrix();
		// Computes projection·view·model into a shared array that the next call overwrites.
		Matrix.multiplyMM(mViewModelMatrix, 0, mLookAtM, 0, mModelMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionM, 0, mViewModelMatrix, 0);
		return mMVPMatrix;
	}

	public static float[] getProjectionMatrix() {
		return mProjectionM;
	}

	public static void orthoM(float left, float right, float bottom, float top, float near, float far) {
		Matrix.orthoM(mProjectionM, 0, left, right, bottom, top, near, far);
	}

	public static void perspectiveM(float fovy, float aspect, float near, float far) {
		// Converts degrees to radians; f is the cotangent of half the angle, so 90 degrees gives f
		// = 1.
		fovy = (float) (fovy * Math.PI / 180);

        float f = (float)(1.0/Math.tan(fovy/2.0));

		mProjectionM[0] = f / aspect;
		mProjectionM[1] = 0f;
		mProjectionM[2] = 0f;
		mProjectionM[3] = 0f;

		mProjectionM[4] = 0f;
		mProjectionM[5] = f;
		mProjectionM[6] = 0f;
		mProjectionM[7] = 0f;

		mProjectionM[8] = 0f;
		mProjectionM[9] = 0f;
		// Column-major depth terms: with near 1 and far 3, index 10 is -2 and index 14 is -3,
		// while index 11 copies -z into w; near and far must differ.
		mProjectionM[10] = -((float)(far + near) / (far - near));
		mProjectionM[11] = -1f;

		mProjectionM[12] = 0f;
		mProjectionM[13] = 0f;
		mProjectionM[14] = -(float)((2f * far * near) / (far - near));
		mProjectionM[15] = 0f;
	}

    public static void perspectiveM(float[] m, float fovy, float aspect, float near, float far){
        fovy = (float) (fovy * Math.PI / 180);

        float f = (float)(1.0/Math.tan(fovy/2.0));

        m[0] = f / aspect;
        m[1] = 0f;
        m[2] = 0f;
        m[3] = 0f;

        m[4] = 0f;
        m[5] = f;
        m[6] = 0f;
        m[7] = 0f;

        m[8] = 0f;
        m[9] = 0f;
        m[10] = -((float)(far + near) / (far - near));
        m[11] = -1f;

        m[12] = 0f;
        m[13] = 0f;
        m[14] = -(float)((2f * far * near) / (far - near));
        m[15] = 0f;
    }

	public static void popMatrix() {
		// Needs an earlier matching pushMatrix; with the stack empty the index is -1.
		System.arraycopy(mStack[mStackTop--], 0, mModelMatrix, 0, 16);
	}

	public static void pushMatrix() {
		checkCurrentMatrix();
		System.arraycopy(mModelMatrix, 0, mStack[++mStackTop], 0, 16);
	}

	public static void rotate(float a, float x, float y, float z) {
		checkCurrentMatrix();
		Matrix.rotateM(mModelMatrix, 0, a, x, y, z);
	}

	public static void scale(float x, float y, float z) {
		checkCurrentMatrix();
		Matrix.scaleM(mModelMatrix, 0, x, y, z);
	}

	public static void setLookAtM(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {
		Matrix.setLookAtM(mLookAtM, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
	}

	public static void translate(float x, float y, float z) {
		checkCurrentMatrix();
		Matrix.translateM(mModelMatrix, 0, x, y, z);
	}
}
