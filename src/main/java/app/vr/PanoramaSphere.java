/*
 * Builds a textured sphere mesh so that an equirectangular panorama can be viewed from inside it.
 * It uploads the bitmap as a GL texture when the image changes and hands the rotation matrix to
 * the shader on each draw. buildMesh fills one vertex buffer and marks the texture dirty.
 * setBitmap and setMatrixBuffer are called from outside the render loop, and the volatile
 * textureDirty flag and matrixBuffer pass their changes on to uploadTexture and prepareDraw.
 */
package app.vr;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * 用于渲染全景球对象
 */
public class PanoramaSphere extends GlRenderable
{
	
	private float radius = 5000; // 球半径
	private int segments = 90; // 球分段

	private volatile FloatBuffer matrixBuffer; // 保存矩阵
	private Bitmap bitmap; // 保存图片
	private volatile boolean textureDirty; // 标识texture更新

	/**
	 * 生成球形网格
	 */
	@Override
	public void buildMesh() throws Exception 
	{
		this.attributeCount = 4;
		this.program = GlProgram.create();
		ArrayList<Float> buffer = new ArrayList<Float>();
		// Latitude i steps through pi/segments from pole to pole, and longitude j runs over
		// 2*segments steps around the full circle. With 90 segments each cell spans 2 degrees,
		// giving 90*180 = 16200 quads and 97200 vertices.
		for (int i = 0; i < segments; i++)
		{
			double ri = Math.PI / segments * i;
			double ri2 =Math.PI / segments * (i + 1);

			double sinri = Math.sin(ri);
			double cosri = Math.cos(ri);
			double sinri2 = Math.sin(ri2);
			double cosri2 = Math.cos(ri2);

			for (int j = 0; j < segments * 2; j++)
			{
				double rj = Math.PI / segments * j;
				double rj2 = Math.PI / segments * (j + 1);

				double sinrj = Math.sin(rj);
				double cosrj = Math.cos(rj);
				double sinrj2 = Math.sin(rj2);
				double cosrj2 = Math.cos(rj2);
				
				//顶点
				float x1 = (float) (radius * sinri * cosrj);
				float y1 = (float) (radius * cosri);
				float z1 = (float) (radius * sinri * sinrj);

				//顶点
				float x2 = (float) (radius * sinri * cosrj2);
				float y2 = (float) (radius * cosri);
				float z2 = (float) (radius * sinri * sinrj2);

				//顶点
				float x3 = (float) (radius * sinri2 * cosrj);
				float y3 = (float) (radius * cosri2);
				float z3 = (float) (radius * sinri2 * sinrj);
				
				//顶点
				float x4= (float) (radius * sinri2 * cosrj2);
				float y4 = (float) (radius * cosri2);
				float z4 = (float) (radius * sinri2 * sinrj2);
				
				// u is longitude divided by 2pi and v is latitude divided by pi, both in 0..1, so
				// the whole image wraps exactly once around the sphere.
				float tu1=(float) (rj / Math.PI / 2);
				float tv1=(float) (ri / Math.PI);
				
				float tu2=(float) (rj2 / Math.PI / 2);
				float tv2=(float) (ri2 / Math.PI) ;
				
				// Each quad emits two triangles, (2,1,3) and (2,3,4), with five floats per vertex:
				// x, y, z, u, v.
				buffer.add(x2);
				buffer.add(y2);
				buffer.add(z2);
				buffer.add(tu2);
				buffer.add(tv1);
				
				buffer.add(x1);
				buffer.add(y1);
				buffer.add(z1);
				buffer.add(tu1);
				buffer.add(tv1);
				
				buffer.add(x3);
				buffer.add(y3);
				buffer.add(z3);
				buffer.add(tu1);
				buffer.add(tv2);
				
				buffer.add(x2);
				buffer.add(y2);
				buffer.add(z2);
				buffer.add(tu2);
				buffer.add(tv1);
				
				buffer.add(x3);
				buffer.add(y3);
				buffer.add(z3);
				buffer.add(tu1);
				buffer.add(tv2);
				
				buffer.add(x4);
				buffer.add(y4);
				buffer.add(z4);
				buffer.add(tu2);
				buffer.add(tv2);
				
			}
		}
		VertexData data = new VertexData(1);
		data.buffers[0] = GlUtil.createVertexBuffer(buffer);
		// The vertex count equals floats divided by 5, for example 486000 / 5 = 97200 at 90
		// segments.
		data.buffers[1] = buffer.size() / 5;
		vertexDataList.add(data);
		// A new GL context has none of the old textures, so the bitmap is uploaded again.
		textureDirty = true;
		// Uses an identity matrix only when none was set, so a rotation set earlier survives a
		// rebuild of the mesh.
		if (matrixBuffer == null)
		{
			float[] matrixData = new float[16];
			Matrix.setIdentityM(matrixData, 0);
			setMatrixBuffer(FloatBuffer.wrap(matrixData));
		}
	}

	/**
	 * 更新bitmap到GL内存
	 */
	@Override
	public void uploadTexture()
	{
		if (textureDirty)
		{
			// The flag is cleared before the upload, so a setBitmap arriving during the upload
			// marks the texture dirty again for the next frame.
			textureDirty = false;
			if (vertexDataList.size() > 0)
				GLES20.glDeleteTextures(1, vertexDataList.get(0).textures, 0);
			if (bitmap != null)
			{
				int texId = GlUtil.loadTexture(bitmap);
				vertexDataList.get(0).textures[0] = texId;
			}
		}
	}
	
	/**
	 * shader使用的变量
	 */
	@Override
	public void prepareDraw()
	{
		// Rebuilt on every draw, so the shader always receives the most recently set matrix
		// buffer.
		this.attributes.clear();
		this.attributes.add(VrRenderer.matrixSlot);
		this.attributes.add(matrixBuffer);
	}

	/**
	 * 设置转换矩阵
	 */
	public void setMatrixBuffer(FloatBuffer buffer) 
	{
		matrixBuffer = buffer;
	}

	/**
	 * 设置图片，更新到GL内存
	 */
	public void setBitmap(Bitmap bitmap) 
	{
		this.bitmap = bitmap;
		// Only marks the texture dirty. The GL upload happens later, in uploadTexture on the
		// render thread.
		textureDirty = true;
	}	
	
}
