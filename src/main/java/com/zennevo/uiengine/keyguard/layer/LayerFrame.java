/*
 * Draws one textured, optionally blurred quad with OpenGL ES 3.0 and swaps its bitmap over time
 * from a list of keyframes. create() compiles the shaders, caches uniform and attribute locations
 * and uploads the first bitmap. drawSelf() then feeds the position, scale, blur and matrix set
 * through the setters into those uniforms and draws a six-vertex fan. Playback state (mPlaying,
 * mPaused, mStartTime, mLoop) is driven by start(), stop(), pause(), resume() and mRunnable, while
 * timeRun() maps elapsed time to a keyframe. onCurTime() loads that keyframe's bitmap off the
 * calling thread, stores it in mChangedSourceBitmap and raises GLThread.mIsChangeSource;
 * changeSource() turns that bitmap into the texture and, making GL calls, needs the GL context.
 */
package com.zennevo.uiengine.keyguard.layer;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.util.EngineLog;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.SystemClock;

import com.zennevo.uiengine.keyguard.opengl.util.ShaderUtils;
import com.zennevo.uiengine.keyguard.opengl.util.TextureHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class LayerFrame {
    private static final int BYTES_PER_FLOAT = 4;
    public static final String TAG = "Layer";
    /**
     * Keyframes, each holding a bitmap path and a time in milliseconds counted from mStartTime;
     * onCurTime() reads them by list index.
     */
    private ArrayList<LayerKeyFrame> mFrameList;
    /**
     * Sent as u_Matrix; while it is null, drawSelf() sets no uniforms and binds no texture.
     */
    private float[] mMatrix;
    private Expression mWidth;
    private Expression mHeight;
    private Expression mZ;
    private float mPosX;
    private float mPosY;
    private float mScaleX;
    private float mScaleY;
    private boolean mStaticCondition;

    private EngineWidgetRoot mRoot;
    private String mBitmapPath;
    private Handler mHandler;
    private final int mSrcRepeatTime;
    /**
     * Delay in milliseconds before mRunnable runs after start() or resume().
     */
    private final long mSrcDelayTime;

    /**
     * Vertex shader: each corner is scaled by sx,sy, shifted by x,y, then multiplied by u_Matrix;
     * for example x=0.2 and sx=0.5 move a corner at a_Position.x=1 to 0.7 before the matrix.
     */
    static final String VERTEX_SOURCE =
            "#version 300 es\n" +
                    "uniform mat4 u_Matrix;\n" +
                    "uniform float x;\n" +
                    "uniform float y;\n" +
                    "uniform float sx;\n" +
                    "uniform float sy;\n" +
                    "\n" +
                    "in vec4 a_Position;\n" +
                    "in vec2 a_TextureCoordinates;\n" +
                    "\n" +
                    "out vec2 v_TextureCoordinates;\n" +
                    "\n" +
                    "void main() {\n" +
                    "   gl_Position = u_Matrix * vec4(x + sx * a_Position.x, y + sy * a_Position.y, a_Position.z, a_Position.w);\n" +
                    "    v_TextureCoordinates = a_TextureCoordinates;\n" +
                    "}";


    /**
     * Fragment shader: a horizontal nine-tap blur whose step is 0.4*blur/500 in texture space; the
     * weights sum to about 1, so blur 0 samples one point and gives the plain texture. Alpha is
     * scaled by 1-0.04*blur/4.5, so blur 4.5 keeps 96%.
     */
    static final String FRAGMENT_SOURCE =
            "#version 300 es\n" +
                    "precision mediump float;\n" +
                    "in vec2 v_TextureCoordinates;\n" +
                    "uniform sampler2D u_TextureUnit;\n" +
                    "out vec4 fragColor;\n" +
                    "uniform float blur;\n" +
                    "void main() {\n" +
                    "    vec2 texCoord = v_TextureCoordinates;\n" +
                    "\n" +
                    "    fragColor = texture(u_TextureUnit, texCoord);\n" +
                    "        vec2 tex_offset =vec2(0.4 * blur/500.0,1.0/500.0);\n" +
                    "        float weight[5] = float[] (0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);\n" +
                    "        vec3 color=fragColor.rgb*weight[0];" +
                    "        for(int i=1;i<5;i++)\n" +
                    "        {\n" +
                    "            color+=texture(u_TextureUnit,v_TextureCoordinates+vec2(tex_offset.x * float(i), 0.0)).rgb*weight[i];\n" +
                    "            color+=texture(u_TextureUnit,v_TextureCoordinates-vec2(tex_offset.x * float(i), 0.0)).rgb*weight[i];\n" +
                    "        fragColor = vec4(color,fragColor.a*(1.0 - 0.04 * blur / 4.5));\n" +
                    "    }\n" +
                    "\n" +
                    "}";


    /**
     * Handler() binds to the Looper of the calling thread, so the layer must be built on a thread
     * that has one; mRunnable is posted there.
     */
    public LayerFrame(EngineWidgetRoot root, String bitmapPath, Expression z, long delayTime, int repeatTime) {
        mRoot = root;
        mBitmapPath = bitmapPath;
        mZ = z;
        mSrcDelayTime = delayTime;
        mSrcRepeatTime = repeatTime;
        mHandler = new Handler();
    }

    /**
     * Direct, native-order buffers let glVertexAttribPointer read the data; put() leaves the
     * position at the end, so position(0) rewinds it, or GL would start reading past the data.
     */
    private void initData(float[] POINT_DATA, float[] TEXTURE) {
        mFloatBuffer = ByteBuffer.allocateDirect(POINT_DATA.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().put(POINT_DATA);
        mFloatBuffer.position(0);
        mTextureFloatBuffer = ByteBuffer.allocateDirect(TEXTURE.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer().put(TEXTURE);
        mTextureFloatBuffer.position(0);
    }

    private int mGlMatrix;
    private int mTextureId;
    private int mPositionLocation;
    private int mTextureCoordinatesLocation;
    private int mTextureUnitLocation;
    private FloatBuffer mFloatBuffer;
    private FloatBuffer mTextureFloatBuffer;
    private int mProgram;
   /**
    * Texture coordinates, one pair per VERTEX pair: the centre (0.5,0.5) first, then the corners
    * in the same order.
    */
   private final float TEXTURE[] = {
            0.5f, 0.5f, 0f, 1f,
            1, 1, 1f, 0f,
            0f, 0f, 0f, 1f,
    };

    /**
     * Six x,y points for GL_TRIANGLE_FAN: the centre, then the four corners of the -1..1 square,
     * repeating the first corner to close the fan.
     */
    private final float VERTEX[] = {
            0f, 0f, -1f, -1f,
            1f, -1f, 1, 1f,
            -1f, 1, -1, -1
    };
    /**
     * Written on the root handler's thread by onCurTime() and read by changeSource().
     */
    private Bitmap mChangedSourceBitmap;
    private float mBlur;
    private int mGlBlur;
    /**
     * Path of the frame last applied; an equal path skips the reload.
     */
    private String mLastSourcePath=""; // to record last source

    /**
     * Picks the last keyframe, in list order, whose mTime is at or before curTime, or index 0 if
     * none is; for times 0, 300, 600 and curTime 450 that is index 1. The bitmap is decoded on a
     * new thread, and the field writes are posted to the root handler. An empty list makes get()
     * throw inside the thread, where it is caught and logged.
     */
    private void onCurTime(final long curTime) {
        int len = mFrameList.size();
        int index = 0;
        for (int i = 0; i < len; i++) {
            if (curTime >= mFrameList.get(i).mTime) {
                index = i;
            }

        }
        final int frameIndex = index;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mLastSourcePath.equals(mFrameList.get(frameIndex).mFrame)) {
                        final Bitmap sourcesBitmap = mRoot.getResourceManager().getSourcesBitmap(mFrameList.get(frameIndex).mFrame);
                        mRoot.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    mChangedSourceBitmap = sourcesBitmap;
                                    if (mChangedSourceBitmap != null) {
                                        // The flag is raised only for a non-null bitmap, so a
                                        // failed load keeps the current texture.
                                        if (GLThread.mIsChangeSource != null && !GLThread.mIsChangeSource.get()) {
                                            GLThread.mIsChangeSource.set(true);
                                        }
                                    }
                                    // Recorded even when the bitmap came back null, so the same
                                    // path is not loaded again.
                                    mLastSourcePath = mFrameList.get(frameIndex).mFrame;
                                }catch (Throwable th){
                                }
                            }
                        });
                    }
                } catch (Throwable th) {
                    EngineLog.warning(TAG, "change bitmap failed");
                }
            }
        }).start();
    }

    /**
     * Needs the GL context. The old texture is deleted before the upload; a null or recycled
     * bitmap leaves the current texture as it is.
     */
    public void changeSource() {
        if (mChangedSourceBitmap != null && !mChangedSourceBitmap.isRecycled()) {
            TextureHelper.deleteTexture(mTextureId);
            mTextureId = loadTextureID(mChangedSourceBitmap);
        }
    }

    /**
     * Needs the GL context and has to run before drawSelf(). The first bitmap is loaded on the
     * calling thread; if it is null or recycled, mTextureId keeps its value.
     */
    public void create() {
        initData(VERTEX, TEXTURE);
        mProgram = ShaderUtils.createProgram(VERTEX_SOURCE,FRAGMENT_SOURCE );
        mGlMatrix = GLES30.glGetUniformLocation(mProgram, "u_Matrix");
        mTextureUnitLocation = GLES30.glGetUniformLocation(mProgram, "u_TextureUnit");
        mPositionLocation = GLES30.glGetAttribLocation(mProgram, "a_Position");
        mTextureCoordinatesLocation = GLES30.glGetAttribLocation(mProgram, "a_TextureCoordinates");
        mX = GLES30.glGetUniformLocation(mProgram, "x");
        mY = GLES30.glGetUniformLocation(mProgram, "y");
        mSx = GLES30.glGetUniformLocation(mProgram, "sx");
        mSy = GLES30.glGetUniformLocation(mProgram, "sy");
        mGlBlur=GLES30.glGetUniformLocation(mProgram, "blur");
        Bitmap sourcesBitmap = mRoot.getResourceManager().getSourcesBitmap(mBitmapPath);
        if (sourcesBitmap != null && !sourcesBitmap.isRecycled()) {
            mTextureId = loadTextureID(sourcesBitmap);
        }

    }


    /**
     * Removes the pending start callback and drops the keyframes and the handler; the GL program
     * and texture are left as they are.
     */
    public void destroy() {
        if (mFrameList != null) {
            mFrameList.clear();
            mFrameList = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        mRunnable = null;
    }

    private int mX;
    private int mY;
    private int mSx;
    private int mSy;

    /**
     * glUseProgram is not called here, so the caller has to make mProgram current first. The
     * vertex attributes and the draw call run whether or not the uniform block runs.
     */
    public void drawSelf(int samplerTextureId) {
        if ((mMatrix != null) && (samplerTextureId != 0)) {
            GLES30.glUniform1f(mX, mPosX);
            GLES30.glUniform1f(mY, mPosY);
            GLES30.glUniform1f(mSx, mScaleX);
            GLES30.glUniform1f(mSy, mScaleY);
            GLES30.glUniform1f(mGlBlur,mBlur);
            GLES30.glUniformMatrix4fv(mGlMatrix, 1, false, mMatrix, 0);

            // 激活纹理编号
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            // 绑定图片
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, samplerTextureId);
            // 给片段着色器传入纹理  将texture 指定为纹理0
            GLES30.glUniform1i(mTextureUnitLocation, 0);
        }
        //glVertexAttribPointer 指定ByteBuffer数据
        GLES30.glVertexAttribPointer(mPositionLocation, 2, GLES30.GL_FLOAT, false, 0, mFloatBuffer);
        GLES30.glEnableVertexAttribArray(mPositionLocation);
        GLES30.glVertexAttribPointer(mTextureCoordinatesLocation, 2, GLES30.GL_FLOAT, false, 0, mTextureFloatBuffer);
        GLES30.glEnableVertexAttribArray(mTextureCoordinatesLocation);
        // Six vertices: each buffer holds 12 floats, read as 2-component pairs.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, 6);
    }

    public ArrayList<LayerKeyFrame> getFrameList() {
        return mFrameList;
    }

    public Expression getHeight() {
        return mHeight;
    }

    public float[] getMatrix() {
        return mMatrix;
    }



    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    public int getProgram() {
        return mProgram;
    }

    public int getSrcRepeatTime() {
        return mSrcRepeatTime;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public Expression getWidth() {
        return mWidth;
    }

    public Expression getZ() {
        return mZ;
    }

    public boolean isStaticCondition() {
        return mStaticCondition;
    }

    /**
     * Uploads through TextureHelper with the engine context and returns the new texture id.
     */
    public int loadTextureID(Bitmap bitmap) {
        return TextureHelper.loadTexture(mRoot.getEngineContext(), bitmap);
    }


    /**
     * Sets mPaused, which resume() checks before reposting mRunnable; if playing, it also resets
     * the loop count and shows frame 0.
     */
    public void pause() {
        mPaused = true;
        if (mPlaying) {
            mPlaying = false;
            mLoop = 0;
            onCurTime(0);
        }
        // The handler is kept: start() and resume() post on it again.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    private boolean mPlaying;
    private boolean mPaused;


    /**
     * Marks playback running; mRunnable is reposted only when pause() came first.
     */
    public void resume() {
        mPlaying = true;
        if (mPaused) {
            mPaused = false;
            mHandler.postDelayed(mRunnable, mSrcDelayTime);
        }
    }

    public void setBlur(float blur) {
        this.mBlur = blur;
    }

    public void setFrameList(ArrayList<LayerKeyFrame> list) {
        mFrameList = list;
    }

    public void setHeight(Expression h) {
        mHeight = h;
    }

    public void setMatrix(float[] matrix) {
        mMatrix = matrix;
    }

    public void setPosX(float x) {
        mPosX = x;
    }

    public void setPosY(float y) {
        mPosY = y;
    }

    public void setProgram(int program) {
        mProgram = program;
    }

    public void setScaleX(float scaleX) {
        mScaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        mScaleY = scaleY;
    }

    private long mStartTime;
    private long mSrcMaxTime;

    /**
     * Cycle length in milliseconds; timeRun() wraps when elapsed time reaches it.
     */
    public void setSrcMaxTime(long srcMaxTime) {
        mSrcMaxTime = srcMaxTime;
    }

    public void setStaticCondition(boolean staticCondition) {
        mStaticCondition = staticCondition;
    }

    public void setTextureId(int id) {
        mTextureId = id;
    }

    public void setWidth(Expression w) {
        mWidth = w;
    }

    public void setZ(Expression z) {
        mZ = z;
    }

    /**
     * Shows frame 0 at once, then schedules mRunnable after mSrcDelayTime.
     */
    public void start() {
        onCurTime(0);
        mHandler.postDelayed(mRunnable, mSrcDelayTime);
    }


    /**
     * The loop count and frame reset only happen while playing, but the pending mRunnable is
     * removed in every case.
     */
    public void stop() {
        if (mPlaying) {
            mPlaying = false;
            mLoop = 0;
            onCurTime(0);
        }
        mHandler.removeCallbacks(mRunnable);
    }

    private int mLoop=0;

    /**
     * Example with mSrcMaxTime 1000 and repeatTime 2: at 1000 ms mLoop becomes 1, the timer
     * restarts and the cycle-end frame is shown; at the next wrap mLoop becomes 2, equals
     * repeatTime and stop() runs. Since mLoop is 1 or more when compared, repeatTime 0 or less
     * never matches.
     */
    public void timeRun(final int repeatTime) {
        if (mPlaying) {
            long curTime = SystemClock.uptimeMillis() - mStartTime;
            // A negative elapsed time is handled like reaching the end of the cycle.
            if (curTime >= mSrcMaxTime || curTime < 0) {
                mLoop++;
                if (repeatTime == mLoop) {
                    stop();
                }
                mStartTime = SystemClock.uptimeMillis();
                // Clamped to mSrcMaxTime so the wrap shows the frame due at the cycle end rather
                // than frame 0.
                curTime = mSrcMaxTime;
            }
            onCurTime(curTime);
        }
    }

    /**
     * Delayed start: if not already playing, it marks playback running; after a pause it keeps
     * mStartTime, otherwise it restarts the timer and shows frame 0.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying) {
                mPlaying = true;
                if (mPaused) {
                    mPaused = false;
                } else {
                    mStartTime = SystemClock.uptimeMillis();
                    onCurTime(0);
                }
            }
        }
    };
}
