/*
 * Shared base for the parallax OpenGL renderers. It stores shader sources and the context, reads
 * the display size, and packs vertex arrays into native buffers. It uploads a texture per bitmap
 * and binds the vertex attributes and uniform locations that the shaders declare. Subclasses
 * supply the no-argument surface, draw, rotation and translation hooks. The GL calls need a
 * current context and a linked mProgram, so they belong on the GL thread after the program is
 * built.
 */
package com.zennevo.uiengine.keyguard.parallax;

import static android.opengl.GLES30.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES30.GL_FLOAT;
import static android.opengl.GLES30.glClear;
import static android.opengl.GLES30.glDeleteProgram;
import static android.opengl.GLES30.glEnableVertexAttribArray;
import static android.opengl.GLES30.glGetUniformLocation;
import static android.opengl.GLES30.glVertexAttribPointer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLConfig;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zennevo.uiengine.keyguard.opengl.util.TextureHelper;

import app.util.EngineLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * 视差效果渲染类
 */
public abstract class ParallaxBaseRender implements GLSurfaceView.Renderer
{
	public static final String TAG = "ParallaxBaseRender";
	/**
	 * Static, so each constructed renderer overwrites the shader sources seen by every instance.
	 */
	protected static String VERTEX_SHADER;
	protected static String FRAGMENT_SHADER;
	/**
	 * 代码中转化为机器码,用于绘制
	 */
	protected int mProgram;
	/**
	 * YXZ
	 * 记录了视角转换的值,最终被加载到相对应变量中
	 */
	protected int xValue;
	protected int yValue;
	protected int zValue;
	protected int uMatrixLocation;
	/**
	 * 顶点坐标 z轴
	 */
	protected float[] mPosZ;
	/**
	 * 纹理数量
	 */
	public int mCount;
	protected float[] mCameraMatrix = new float[16];
	public static final int BYTES_PER_FLOAT = 4; // 保存浮点二进制大小
	public static final int POSITION_COMPONENT_COUNT = 3; // 每个顶点的分量个数
	/**
	 * 3 floats × 4 bytes = 12 bytes per vertex.
	 */
	protected final static int STRIDE = (POSITION_COMPONENT_COUNT) * BYTES_PER_FLOAT; // 每个顶点的字节跨度
	protected final static int COLOR_COMPONENT_COUNT = 0;
	public ArrayList<Bitmap> mBitmap = new ArrayList<>();
	public ArrayList<LayerInfo> mLayerInfoList = new ArrayList<>();
	protected float mHorLimit = 0.2F;
	protected float mVerLimit = 0.2F;
	public boolean isPaused = true;
	public int mWidth;
	public int mHeight;

	/**
	 * TextureUnit
	 */
	public int[] mTextureId;

	/**
	 * 顶点坐标
	 */
	protected FloatBuffer mVertexBuffer;
	protected FloatBuffer mTexVertexBuffer; //纹理坐标

	/**
	 * 矩阵 uniform 变量名
	 */
	protected String uMatrix = "u_Matrix";


	float[] mProjectionMatrix = new float[16];

	protected float yAngle;
	protected float xAngle;

	protected float xScale = 0.00005f;
	protected float yScale = 0.00005f;

	protected float xTrans = 0.0f;
	protected float yTrans = 0.0f;

	protected int mSx;
	protected int mSy;

	public Context mContext;

	/**
	 * Only stores the context and sources; no GL work happens here, so this may run off the GL
	 * thread.
	 */
	public ParallaxBaseRender(Context context, String vertexShader, String fragmentShader) {
		this.mContext = context;
		VERTEX_SHADER = vertexShader;
		FRAGMENT_SHADER = fragmentShader;

	}

	/**
	 * 获取分辨率数据
	 */
	public void getWindowWH() {
		// When the window service is unavailable, the size falls back to the resources' display
		// metrics.
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			mWidth = outMetrics.widthPixels;
			mHeight = outMetrics.heightPixels;
		} else {
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			mWidth = metrics.widthPixels;
			mHeight = metrics.heightPixels;
		}

	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

	}

	@Override
	public void onDrawFrame(GL10 gl) {

	}


	/**
	 * 此方法把顶点数据从虚拟机内存复制到本机内存中
	 *
	 * 为保证数据连续
	 *
	 * @param buffer 用于把顶点数据从虚拟机内存复制到本机内存中
	 * @param floatSize 浮点数个数
	 * @param vertexData 顶点数据
	 * @return the new buffer, for the caller to keep in its field
	 */
	public FloatBuffer setupBuffer(FloatBuffer buffer, int floatSize, float[] vertexData) {
		// The parameter is replaced, not filled, so callers must keep the returned buffer. Direct,
		// native-order memory is what glVertexAttribPointer can read; floatSize must be at least
		// vertexData.length or put throws.
		buffer = ByteBuffer.allocateDirect(floatSize * BYTES_PER_FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(vertexData);
		// Rewinds so GL reads from the first float rather than from the end of the data just
		// written.
		buffer.position(0);
		return buffer;
	}

	public void setCount(int count) {
		this.mCount = count;
	}

	public void setBitmap(ArrayList<Bitmap> bitmap) {
		this.mBitmap = bitmap;
	}

	/**
	 * 绑定纹理编号
	 */
	public void setTexture() {
		EngineLog.debug(TAG, "setTexture:" + mCount);
		// Needs mTextureId and mBitmap to hold at least mCount entries; an index error is caught
		// like any other failure.
		for (int i = 0; i < mCount; i++) {
			try {
				mTextureId[i] = TextureHelper.loadTexture(mBitmap.get(i));
			} catch (Throwable th) {
				EngineLog.warning(TAG, "Load textute error:" + th.getMessage());
				// Stops at the first failure, so later slots keep their previous ids.
				break;
			}
		}
	}

	/**
	 * 加载属性和Uniform变量
	 */
	public void setUniform() {
		//绑定顶点数据,取对应的三维坐标(a_Position)
		glVertexAttribPointer(0, POSITION_COMPONENT_COUNT, GL_FLOAT,
				false, 0, mVertexBuffer);
		// Locations 0 and 1 match the layout qualifiers in the shaders; stride 0 means tightly
		// packed data: 3 floats per position, 2 per texture coordinate.
		glEnableVertexAttribArray(0);

		glVertexAttribPointer(1, 2, GL_FLOAT,
				false, 0, mTexVertexBuffer);
		glEnableVertexAttribArray(1);

		// These names must match the shader uniforms; a name the linked program lacks yields
		// location -1.
		uMatrixLocation = glGetUniformLocation(mProgram, uMatrix);

		//将变量绑定
		zValue = glGetUniformLocation(mProgram, "z");
		xValue = glGetUniformLocation(mProgram, "x");
		yValue = glGetUniformLocation(mProgram, "y");

		mSx = glGetUniformLocation(mProgram, "sx");
		mSy = glGetUniformLocation(mProgram, "sy");
	}

	public abstract void onSurfaceChanged();

	public abstract boolean onSurfaceCreated();

	/**
	 * 绘制函数
	 */
	public abstract void onDrawFrame();

	/**
	 * 旋转
	 */
	public abstract void setRotation(float x, float y);

	/**
	 * 平移
	 */
	public abstract void setTranslation(float x, float y);

	public void updateTexture(Bitmap bitmap, int position) {
		// Only replaces the list entry, which must already exist; the GL texture is not
		// re-uploaded here.
		mBitmap.set(position, bitmap);
	}

	public void setLayerInfo(ArrayList<LayerInfo> layerInfo) {
		mLayerInfoList = layerInfo;
	}

	public void onDestroy() {
		// Must run with the renderer's GL context current.
		glDeleteProgram(mProgram);
		// 清除屏幕
		glClear(GL_COLOR_BUFFER_BIT);
	}
}
