/*
 * Compiles and links the panorama shader pair through ShaderUtils and keeps the program id with
 * the locations of a_Position, a_TexCoord and u_Texture, which GlRenderable.draw binds for every
 * mesh; u_Matrix is looked up by name at draw time instead.
 */
package app.vr;

import android.opengl.GLES20;

import com.zennevo.uiengine.keyguard.opengl.util.ShaderUtils;

/**
 * The textured shader of the panorama: positions go through u_Matrix, colours come from
 * u_Texture.
 */
public class GlProgram {
	/**
	 * gl_Position is u_Matrix times the vertex, so the caller must supply the whole
	 * projection-times-view matrix.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 u_Matrix;\n" +
			"attribute vec4 a_Position;\n" +
			"attribute vec2 a_TexCoord;\n" +
			"varying vec2 v_TexCoord;\n" +
			"void main() {\n" +
			"    v_TexCoord = a_TexCoord;\n" +
			"    gl_Position = u_Matrix * a_Position;\n" +
			"}";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D u_Texture;\n" +
			"varying vec2 v_TexCoord;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(u_Texture, v_TexCoord);\n" +
			"}";

	public int programId;
	public int positionHandle;
	public int textureCoordHandle;
	public int textureHandle;

	/**
	 * Needs a current GL context.
	 */
	public static GlProgram create() {
		GlProgram program = new GlProgram();
		program.programId = ShaderUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		// glGetAttribLocation gives -1 for a name the linked program lacks.
		program.positionHandle = GLES20.glGetAttribLocation(program.programId, "a_Position");
		program.textureCoordHandle = GLES20.glGetAttribLocation(program.programId, "a_TexCoord");
		program.textureHandle = GLES20.glGetUniformLocation(program.programId, "u_Texture");
		return program;
	}
}
