/*
 * Keeps the model, camera and projection matrices for the layer renderer and multiplies them into
 * the matrix each layer draws with. Model transforms change mMatrixCurrent and are saved and
 * restored through a stack, camera calls change mMatrixCamera, and frustum or ortho replace the
 * projection. Every method is synchronized on the instance, so calls from the drawing code do not
 * interleave with one another.
 */
package com.zennevo.uiengine.keyguard.layer;

import android.opengl.Matrix;

import java.util.Arrays;
import java.util.Stack;

public class VaryTools {

    private float[] mCamera = new float[16];

    private float[] mMatrixCamera = new float[16];
    /**
     * The model matrix starts as the identity, so drawing before any transform applies no model
     * change.
     */
    private float[] mMatrixCurrent = new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private float[] mMatrixProjection = new float[16];
    private volatile Stack<float[]> mStack = new Stack<>();

    public synchronized void clearStack() {
        mStack.clear();
    }

    public synchronized void frustum(float left, float right, float bottom, float top, float near,
                                     float far) {
        Matrix.frustumM(mMatrixProjection, 0, left, right, bottom, top, near, far);
    }

    public synchronized float[] getFinalMatrix() {
        float[] mMMatrix = new float[16];
        // The result is projection times camera times model, the order in which a vertex is
        // transformed right to left.
        Matrix.multiplyMM(mMMatrix, 0, mMatrixCamera, 0, mMatrixCurrent, 0);
        // The clone keeps the output array from overlapping an input, which multiplyMM does not
        // allow.
        Matrix.multiplyMM(mMMatrix, 0, mMatrixProjection, 0, mMMatrix.clone(), 0);
        return mMMatrix;
    }

    public synchronized float[] getMatrix() {
        float[] mMMatrix = new float[16];
        // Rebuilds a fixed camera at (0, 0, 10) looking at the origin, ignoring every setCamera,
        // rotateCamera and translateCamera change.
        Matrix.setLookAtM(mCamera, 0, 0.0F, 0.0F, 10, 0, 0, 0, 0.0F, 1.0F, 0.0F);
        Matrix.multiplyMM(mMMatrix, 0, mCamera, 0, mMatrixCurrent, 0);
        Matrix.multiplyMM(mMMatrix, 0, mMatrixProjection, 0, mMMatrix.clone(), 0);
        return mMMatrix;
    }

    public synchronized void ortho(float l, float r, float b, float t, float n, float f) {
        Matrix.orthoM(mMatrixProjection, 0, l, r, b, t, n, f);
    }

    public synchronized void popMatrix() {
        if (mStack.empty()) {
            // Popping an empty stack pushes the current matrix first, so the matrix stays
            // unchanged instead of Stack throwing EmptyStackException.
            pushMatrix();
        }
        mMatrixCurrent = mStack.pop();
    }

    public synchronized void pushMatrix() {
        // A copy is pushed because the transforms change mMatrixCurrent in place, which would
        // otherwise change the saved entry too.
        mStack.push(Arrays.copyOf(mMatrixCurrent, 16));
    }

    public synchronized void rotate(float degree, float x, float y, float z) {
        Matrix.rotateM(mMatrixCurrent, 0, degree, x, y, z);
    }

    public synchronized void rotateCamera(float degree, float x, float y, float z) {
        Matrix.rotateM(mMatrixCamera, 0, degree, x, y, z);
    }

    public synchronized void scale(float x, float y, float z) {
        Matrix.scaleM(mMatrixCurrent, 0, x, y, z);
    }

    public synchronized void setCamera(float cx, float cy, float cz, float tx, float ty, float tz,
                                       float upx, float upy, float upz) {
        Matrix.setLookAtM(mMatrixCamera, 0, cx, cy, cz, tx, ty, tz, upx, upy, upz);
    }

    public synchronized void translate(float x, float y, float z) {
        Matrix.translateM(mMatrixCurrent, 0, x, y, z);
    }

    public synchronized void translateCamera(float x, float y, float z) {
        Matrix.translateM(mMatrixCamera, 0, x, y, z);
    }

}
