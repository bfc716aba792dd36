/*
 * Draws up to two textured layers as stacked planes, each at its own depth and offset, seen
 * through a camera whose eye moves with the rotation angles, so the layers shift against each
 * other as parallax. onSurfaceCreated must run first: it compiles and binds the program, calls
 * setTexture, setUniform and getWindowWH, then caps mCount at two. onSurfaceChanged sets the
 * viewport and projection. Each frame binds one layer's texture, sends its depth, offset, scale
 * and projection-view matrix, and draws one fan. The depth arrays and the texture ids hold two
 * slots, indexed by layer.
 */
package com.zennevo.uiengine.keyguard.parallax;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.zennevo.uiengine.keyguard.opengl.util.ShaderUtils;

import app.util.EngineLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WindowParallaxRender extends ParallaxBaseRender {
    public static final String TAG = "WindowParallaxRender";

    /**
     * Triangle fan around the centre vertex: four corners of the [-1,1] square follow, and the
     * first corner repeats to close the fan, giving four triangles from six vertices.
     */
    float[] POSITION_VERTEX = new float[]{
            0f, 0f, 0f,//顶点坐标V1

            -1.0f, -1.0f, 0f,//顶点坐标V4
            1f, -1.0f, 0f,//顶点坐标V3
            1f, 1f, 0f,//顶点坐标V7
            -1.0f, 1f, 0f,//顶点坐标V8
            -1.0f, -1.0f, 0f//顶点坐标V5
    };
    /**
     * One pair per position vertex; t runs opposite to y, so the top edge (y = 1) samples t = 0
     * and the centre samples (0.5, 0.5).
     */
    float[] TEX_VERTEX = new float[]{
            0.5f, 0.5f,//纹理坐标V1

            0f, 1f,//纹理坐标V4
            1f, 1f,//纹理坐标V3
            1f, 0f,//纹理坐标V7
            0f, 0f,//纹理坐标V8
            0f, 1f//纹理坐标V5
    };
    private float[] mViewMatrix = new float[16];

    public WindowParallaxRender(Context context) {
        super(context, ParallaxShaders.WINDOW_VERTEX_SHADER, ParallaxShaders.WINDOW_FRAGMENT_SHADER);
        setupBuffer();
        // Two texture slots and two default depths; layer 0 sits farther back (-3) than layer 1
        // (-1.5).
        mTextureId = new int[2];
        mPosZ = new float[]{-3, -1.5f};
    }

    private void updateParameter(int i) {
        GLES30.glUniform1f(zValue, mPosZ[i]);
        GLES30.glUniform1f(xValue, mLayerInfoList.get(i).getPosX());
        GLES30.glUniform1f(yValue, mLayerInfoList.get(i).getPosY());
        GLES30.glUniform1f(mSx, mLayerInfoList.get(i).getScaleX());
        GLES30.glUniform1f(mSy, mLayerInfoList.get(i).getScaleY());
        // The eye sits on a sphere of radius sqrt(10) around the origin; e.g. yAngle 36 and xAngle
        // 0 give eye (0.1, 0, sqrt(9.99) ≈ 3.16). setRotation keeps both angles inside (-360,
        // 360), so x and y stay inside (-1, 1) and the root stays real.
        Matrix.setLookAtM(mViewMatrix, 0,
                yAngle / 360,
                -xAngle / 360,
                (float) Math.sqrt(10 - Math.pow(yAngle / 360, 2) - Math.pow(xAngle / 360, 2)),
                0f, 0f, 0f, 0f, 1.0f, 0.0f);
        // Projection times view, rebuilt for every layer from the current angles.
        Matrix.multiplyMM(mCameraMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);
        GLES30.glUniformMatrix4fv(uMatrixLocation, 1, false, mCameraMatrix, 0);
    }

    @Override
    public void getWindowWH() {
        super.getWindowWH();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDrawFrame() {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);//不断刷新
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1f);
        for(int i = 0; i < mCount; i ++) {
            // Layer 0 is drawn without blending; from layer 1 on, source alpha blends the layer
            // over what is already drawn.
            if(i == 1) {
                GLES30.glEnable(GLES30.GL_BLEND);
                GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            }
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId[i]);
            updateParameter(i);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 6);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }
        GLES30.glEnable(GLES30.GL_BLEND);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // While paused, no frame is drawn.
        if (!isPaused) {
            onDrawFrame();
        }
    }

    @Override
    public void onSurfaceChanged() {
        EngineLog.info(TAG, "onSurfaceChanged");
        //设置显示边界
        GLES30.glViewport(0, 0, mWidth, mHeight);
        if (mWidth > mHeight) {
            // Depth range -20..20 covers both layer depths and the eye distance of about 3.16.
            Matrix.orthoM(mProjectionMatrix, 0, -1f, 1f, -1f, 1f, -20f, 20f);
        } else {
            Matrix.orthoM(mProjectionMatrix, 0, -1f, 1f, -1f, 1f, -20f, 20f);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChanged();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreated();
    }

    @Override
    public boolean onSurfaceCreated() {
        EngineLog.info(TAG, "onSurfaceCreated");
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        setupProgram();
        setUniform();
        getWindowWH();
        // Both the texture ids and the depths hold two entries, so at most two layers are drawn.
        if (mCount > 2) {
            mCount = 2;
        }
        return true;
    }

    @Override
    public void setBitmap(ArrayList bitmap) {
        super.setBitmap(bitmap);
    }

    @Override
    public void setLayerInfo(ArrayList layerInfo) {
        super.setLayerInfo(layerInfo);
    }

    /**
     * i picks the layer slot and must be 0 or 1.
     */
    public void setPositionZ(float posZ, int i) {
        mPosZ[i] = posZ;
    }

    @Override
    public void setRotation(float angleX, float angleY) {
        // Java % keeps the sign, so -400 becomes -40 and 720 becomes 0.
        xAngle = angleX % 360f;
        yAngle = angleY % 360f;
    }

    @Override
    public void setTexture() {
        super.setTexture();
    }

    @Override
    public void setTranslation(float transX, float transY) {
        // Moves accumulate scaled by xScale/yScale; a step that would leave ±limit sets the value
        // to that limit, e.g. 0.8 + 0.5 with limit 1 gives 1 and -0.8 - 0.5 gives -1.
        xTrans = (Math.abs(xTrans + xScale * transX) <= mHorLimit)
                ? xTrans + xScale * transX : Math.copySign(mHorLimit, xTrans + xScale * transX);
        yTrans = (Math.abs(yTrans + yScale * transY) <= mVerLimit)
                ? yTrans + yScale * transY : Math.copySign(mVerLimit, yTrans + yScale * transY);
    }

    /**
     * Same clamped accumulation as the two-argument form, then the angles are set as in
     * setRotation.
     */
    public void setTranslation(float transX, float transY, float angleX, float angleY) {
        xTrans = (Math.abs(xTrans + xScale * transX) <= mHorLimit)
                ? xTrans + xScale * transX : Math.copySign(mHorLimit, xTrans + xScale * transX);
        yTrans = (Math.abs(yTrans + yScale * transY) <= mVerLimit)
                ? yTrans + yScale * transY : Math.copySign(mVerLimit, yTrans + yScale * transY);
        xAngle = angleX % 360f;
        yAngle = angleY % 360f;
    }

    @Override
    public void setCount(int count) {
        super.setCount(count);
    }

    public void setupBuffer() {
        // A direct buffer in native byte order, so GL can read it; position is reset to 0 after
        // the put so reads start at the first vertex.
        mVertexBuffer = ByteBuffer.allocateDirect(POSITION_VERTEX.length * BYTES_PER_FLOAT).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        mVertexBuffer.put(POSITION_VERTEX);
        mVertexBuffer.position(0);

        mTexVertexBuffer = ByteBuffer.allocateDirect(TEX_VERTEX.length * BYTES_PER_FLOAT).
                order(ByteOrder.nativeOrder()).
                asFloatBuffer();
        mTexVertexBuffer.put(TEX_VERTEX);
        mTexVertexBuffer.position(0);
    }

    @Override
    public FloatBuffer setupBuffer(FloatBuffer buffer, int count, float[] vertexData) {
        return super.setupBuffer(buffer, count, vertexData);
    }

    /**
     * Needs a current GL context; the program is made current before setTexture runs.
     */
    public void setupProgram() {
        EngineLog.info(TAG, "setupProgram");
        int vertexShader = ShaderUtils.compileVertexShader(VERTEX_SHADER);
        int fragmentShader = ShaderUtils.compileFragmentShader(FRAGMENT_SHADER);
        mProgram = ShaderUtils.linkProgram(vertexShader, fragmentShader);
        GLES20.glUseProgram(mProgram);
        EngineLog.debug(TAG, "vert:" + vertexShader + " frag:" + fragmentShader + " pro:" + mProgram);
        setTexture();
    }

    @Override
    public void updateTexture(Bitmap bitmap, int i) {
        super.updateTexture(bitmap, i);
    }
}
