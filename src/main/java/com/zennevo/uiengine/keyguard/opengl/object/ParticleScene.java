package com.zennevo.uiengine.keyguard.opengl.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.zennevo.uiengine.keyguard.opengl.util.GLConstants;
import com.zennevo.uiengine.keyguard.opengl.util.ShaderUtils;
import com.zennevo.uiengine.keyguard.opengl.util.TextureHelper;

/**
 * One particle layer of a GL effect: its particle system, the image drawn at each point and the
 * shader program. The constructor makes no GL call (it runs on the UI thread); init runs on the GL
 * thread for every new surface. Finger-follow particles (type -3) fade with their age, snow and
 * rain keep their colour.
 */
public class ParticleScene {

	private static final String VERTEX_SHADER =
			"uniform mat4 u_Matrix;\n" +
			"uniform float u_Time;\n" +
			"attribute vec3 a_Position;\n" +
			"attribute vec3 a_Color;\n" +
			"attribute vec3 a_DirectionVector;\n" +
			"attribute float a_ParticleStartTime;\n" +
			"attribute float a_Size;\n" +
			"varying vec3 v_Color;\n" +
			"varying float v_ElapsedTime;\n" +
			"void main() {\n" +
			"    v_Color = a_Color;\n" +
			"    v_ElapsedTime = u_Time - a_ParticleStartTime;\n" +
			"    vec3 position = a_Position + a_DirectionVector * v_ElapsedTime;\n" +
			"    gl_Position = u_Matrix * vec4(position, 1.0);\n" +
			"    gl_PointSize = a_Size;\n" +
			"}";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D u_TextureUnit;\n" +
			"uniform float u_Fade;\n" +
			"varying vec3 v_Color;\n" +
			"varying float v_ElapsedTime;\n" +
			"void main() {\n" +
			"    vec3 color = mix(v_Color, v_Color / max(v_ElapsedTime, 0.01), u_Fade);\n" +
			"    gl_FragColor = vec4(color, 1.0) * texture2D(u_TextureUnit, gl_PointCoord);\n" +
			"}";

	private final ParticleSystem mSystem;
	private final int emissionRate;
	private final float speed;
	private final Bitmap texture;
	private final int type;

	private int program;
	private int textureId;
	private int uMatrix, uTime, uFade, uTextureUnit;
	private int aPosition, aColor, aDirection, aStartTime, aSize;

	public ParticleScene(Context context, int maxParticleCount, int emissionRate, float speed, Bitmap texture, int type) {
		this.mSystem = new ParticleSystem(maxParticleCount);
		this.emissionRate = emissionRate;
		this.speed = speed;
		this.texture = texture;
		this.type = type;
	}

	/**
	 * Builds the program and uploads the image into the current GL context.
	 */
	public void init() {
		program = ShaderUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		uMatrix = GLES20.glGetUniformLocation(program, "u_Matrix");
		uTime = GLES20.glGetUniformLocation(program, "u_Time");
		uFade = GLES20.glGetUniformLocation(program, "u_Fade");
		uTextureUnit = GLES20.glGetUniformLocation(program, "u_TextureUnit");
		aPosition = GLES20.glGetAttribLocation(program, "a_Position");
		aColor = GLES20.glGetAttribLocation(program, "a_Color");
		aDirection = GLES20.glGetAttribLocation(program, "a_DirectionVector");
		aStartTime = GLES20.glGetAttribLocation(program, "a_ParticleStartTime");
		aSize = GLES20.glGetAttribLocation(program, "a_Size");
		textureId = TextureHelper.loadTexture(texture);
	}

	/**
	 * Draws the particles at currentTime (seconds on the clock their start times use).
	 */
	public void draw(float[] viewMatrix, float currentTime) {
		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(uMatrix, 1, false, viewMatrix, 0);
		GLES20.glUniform1f(uTime, currentTime);
		GLES20.glUniform1f(uFade, type == GLConstants.TYPE_GL_PARTICLE_HAND_EFFECT ? 1f : 0f);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(uTextureUnit, 0);
		mSystem.draw(aPosition, aColor, aDirection, aStartTime, aSize);
	}

	public ParticleSystem getParticleSystem() {
		return mSystem;
	}

	public int getEmissionRate() {
		return emissionRate;
	}

	public float getSpeed() {
		return speed;
	}
}
