/*
 * Draws up to three bitmap layers as full-screen quads with one shader program, and shifts and
 * scales each layer by the device tilt to give depth. The host's GL thread calls onSurfaceCreated
 * once, to compile, load textures and look up uniforms, and then calls onDrawFrame repeatedly.
 * Before each layer's draw, updateParameter sets that layer's uniforms and camera matrix. Tilt
 * arrives from other threads through setRotation, and the shader tuning values arrive through
 * setters called while the view parses its configuration.
 */
package com.zennevo.uiengine.keyguard.parallax;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import app.util.EngineLog;

import com.zennevo.uiengine.keyguard.opengl.util.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ScaleParallaxRender extends ParallaxBaseRender {

    public static final String TAG = "ScaleParallaxRender";

    /**
     * A triangle fan: the centre, the four corners, and the first corner repeated to close the
     * fan. That gives 6 vertices and 4 triangles covering the square from -1 to 1.
     */
    float POSITION_VERTEX[] = {
            0.0f, 0.0f, 0.0f,        // 中心点
            -1.0f, -1.0f, 0.0f,      // 左下角
            1.0f, -1.0f, 0.0f,       // 右下角
            1.0f, 1.0f, 0.0f,        // 右上角
            -1.0f, 1.0f, 0.0f,       // 左上角
            -1.0f, -1.0f, 0.0f
    };

    /**
     * Matches POSITION_VERTEX vertex by vertex. t runs opposite to y: it is 1 at the bottom
     * corners and 0 at the top corners.
     */
    float TEX_VERTEX[] = {      // 正方向的纹理坐
        0.5f, 0.5f,
        0.0f, 1.0f,
        1.0f, 1.0f,
        1.0f, 0.0f,
        0.0f, 0.0f,
        0.0f, 1.0f
    };
    private int mAlpha;
    public float mBlur = 0.0f;
    public float mRotateRadius = 0.5f;
    public float mRotateRate = 5.0f;

    private int rotateRate;
    private int rotateRadius;

    private int mTexSize;

    private int mFuzzy;

    /**
     * Per-layer tilt factors; index 0 is 0, so layer 0 neither shifts nor scales with tilt. At
     * yAngle 36 the ratio is 0.1: layer 1 shifts x by -0.13 and scales by 1.12, and layer 2 shifts
     * by +0.1 and scales by 0.88.
     */
    private float[] mScale = {0,-1.2f,1.2f};
    private float[] mTrans = {0,1.3f,-1.0f};
    private int mBlurX;
    private int mBlurY;

    public ScaleParallaxRender(Context context) {
        super(context, ParallaxShaders.SCALE_VERTEX_SHADER, ParallaxShaders.SCALE_FRAGMENT_SHADER);
        setupBuffer();
        // There are three texture slots and three depth values, so at most three layers, which is
        // why onSurfaceCreated caps mCount at 3.
        mTextureId = new int[3];
        mPosZ = new float[]{-0.5f,0.0f,0.5f};
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChanged();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (isPaused) {

        } else {
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            GLES30.glEnable(GLES30.GL_BLEND);
            for ( int i = 0; i < mCount; i++) {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId[i]);
                updateParameter(i);
                // 绘制
                GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 3 * 2);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            }
            GLES30.glDisable(GLES30.GL_BLEND);
        }
    }

    /**
     * Sets every uniform for layer i. The layer data list, mPosZ, mTrans and mScale must each hold
     * at least mCount entries.
     */
    private void updateParameter(int i) {

        GLES30.glUniform1f(zValue, mPosZ[i]);

        GLES30.glUniform1f(xValue, mLayerInfoList.get(i).getPosX());
        GLES30.glUniform1f(yValue, mLayerInfoList.get(i).getPosY());

        GLES30.glUniform1f(mSx, mLayerInfoList.get(i).getScaleX());
        GLES30.glUniform1f(mSy, mLayerInfoList.get(i).getScaleY());

        GLES30.glUniform1f(rotateRadius, mRotateRadius);
        GLES30.glUniform1f(rotateRate, mRotateRate);

        // Converts the blur in pixels into a fraction of the viewport; a blur of 8 on a width of
        // 1080 gives about 0.0074.
        GLES30.glUniform1f(mBlurX,mBlur/mWidth);
        GLES30.glUniform1f(mBlurY,mBlur/mHeight);

        if(i ==0){
            // Converts the tilt to radians for layer 0 only; yAngle 90 gives 1.57.
            GLES30.glUniform1f(mAlpha,6.28f*yAngle/360.0f);
            GLES30.glUniform2f(mTexSize,mLayerInfoList.get(0).getScaleX(), mLayerInfoList.get(0).getScaleY());
        }else{
            GLES30.glUniform1f(mAlpha,0.0f);
        }
        // Layer 2 gets the fuzzy flag and source-alpha blending, which stays enabled until the
        // glDisable after the loop.
        if(i==2){
            GLES30.glUniform1f(mFuzzy,1.0f);
            GLES30.glEnable(GLES20.GL_BLEND);
            GLES30.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }else{
            GLES30.glUniform1f(mFuzzy,0.0f);
        }
        //取反，全部变成负值是向左移动
        Matrix.translateM(mCameraMatrix, 0, mProjectionMatrix, 0,-(yAngle/360)*mTrans[i],(xAngle/360),0.0f);
        Matrix.scaleM(mCameraMatrix,0,1.0f-(yAngle/360)*mScale[i],1.0f-(yAngle/360)*mScale[i],1.0f);
        GLES30.glUniformMatrix4fv(uMatrixLocation, 1, false, mCameraMatrix, 0);
    }

    @Override
    public void onDrawFrame() {

        // The clear colour set after the clear only affects later clears; onSurfaceCreated has
        // already set the same colour.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glClearColor(0, 0, 0, 1f);

        for (int i = 0; i < mCount; i++) {

            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId[i]);

            updateParameter(i);
            // 绘制
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 3 * 2);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
            
        }
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    @Override
    public void onSurfaceChanged() {
        EngineLog.info(TAG, "onSurfaceChanged");
        GLES30.glViewport(0, 0, mWidth, mHeight);

        Matrix.orthoM(mProjectionMatrix, 0,-1f, 1f, -1f, 1f, -1f, 1f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreated();
    }

    @Override
    public boolean onSurfaceCreated() {
        EngineLog.info(TAG, "onSurfaceCreated");
        GLES30.glClearColor(0, 0, 0, 1f);
        setupProgram();
        getWindowWH();
        setUniform();
        if(mCount>3){
            mCount = 3;
        }
        return true;
    }

    /**
     * Replaces both arrays outright; the logging reads three entries from each.
     */
    public void setParams(float[] trans ,float[] scales){
        mTrans = trans;
        mScale = scales;
        EngineLog.info(TAG, "trans:"+mTrans[0]+" "+mTrans[1]+" "+mTrans[2]);
        EngineLog.info(TAG, "trans:"+mScale[0]+" "+mScale[1]+" "+mScale[2]);
    }

    public void setRadius(float radius){
        mRotateRadius = radius;
    }
    public void setRotateRate(float rate){
        mRotateRate = rate;
    }

    @Override
    public void setRotation(float xAngle, float yAngle) {
        this.xAngle = xAngle % 360;
        this.yAngle = yAngle % 360;
    }

    @Override
    public void setTranslation(float xDelt, float yDelt) {
        float tempX = xTrans + xScale * xDelt;
        float tempY = yTrans + yScale * yDelt;

        xTrans = Math.abs(tempX) <= mHorLimit ? tempX : Math.copySign(mHorLimit, tempX);
        yTrans = Math.abs(tempY) <= mVerLimit ? tempY : Math.copySign(mVerLimit, tempY);
    }

    public void setTranslation(float xDelt, float yDelt, float xAngle, float yAngle) {
        float tempX = xTrans + xScale * xDelt;
        float tempY = yTrans + yScale * yDelt;

        xTrans = Math.abs(tempX) <= mHorLimit ? tempX : Math.copySign(mHorLimit, tempX);
        yTrans = Math.abs(tempY) <= mVerLimit ? tempY : Math.copySign(mVerLimit, tempY);

        this.xAngle = xAngle % 360;
        this.yAngle = yAngle % 360;
    }

    @Override
    public void setUniform() {
        super.setUniform();

        mAlpha = GLES30.glGetUniformLocation(mProgram, "alpha");
        rotateRate = GLES30.glGetUniformLocation(mProgram, "rotateRate");
        rotateRadius = GLES30.glGetUniformLocation(mProgram, "radius");
        mTexSize = GLES30.glGetUniformLocation(mProgram, "texSize");
        mFuzzy = GLES30.glGetUniformLocation(mProgram, "fuzzy");

        mBlurX = GLES30.glGetUniformLocation(mProgram, "blurX");
        mBlurY = GLES30.glGetUniformLocation(mProgram, "blurY");
    }

    public void setBlur(float blur) {
        this.mBlur = blur;
    }

    /**
     * Uses direct buffers in native byte order so GL can read the vertex data. position(0) rewinds
     * each buffer so reads start at the first vertex. This needs no GL context, so the constructor
     * can run it.
     */
    public void setupBuffer() {
        //顶点坐标
        mVertexBuffer = ByteBuffer.allocateDirect(POSITION_VERTEX.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mVertexBuffer.put(POSITION_VERTEX);
        mVertexBuffer.position(0);

        //纹理坐标
        mTexVertexBuffer = ByteBuffer.allocateDirect(TEX_VERTEX.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTexVertexBuffer.put(TEX_VERTEX);
        mTexVertexBuffer.position(0);
    }

    /**
     * Needs a current GL context, so it runs only on the GL thread. It makes the program current
     * before calling setTexture.
     */
    public void setupProgram() {
        EngineLog.info(TAG, "setupProgram:"+(VERTEX_SHADER==null));
        int vertexShaderId = ShaderUtils.compileVertexShader(VERTEX_SHADER);
        int fragmentShaderId = ShaderUtils.compileFragmentShader(FRAGMENT_SHADER);
        mProgram = ShaderUtils.linkProgram(vertexShaderId, fragmentShaderId);
        GLES20.glUseProgram(mProgram);
        EngineLog.debug(TAG, "vert:"+vertexShaderId+" frag:"+fragmentShaderId+" pro:"+mProgram);
        setTexture();
    }
}
