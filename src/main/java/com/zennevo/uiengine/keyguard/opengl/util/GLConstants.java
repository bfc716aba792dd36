/*
 * Holds shared names and negative type codes for the snow, rain and hand-following particle
 * effects, plus a float size.
 */
package com.zennevo.uiengine.keyguard.opengl.util;

public class GLConstants {

	public static final String GL_SNOW_EFFECT = "SnowEffect";
	public static final String GL_RAIN_EFFECT = "RainEffect";
	public static final String GL_PARTICLE_HAND_EFFECT = "ParticleFollowEffect";
	public static final int TYPE_GL_SNOW_EFFECT = -1;
	public static final int TYPE_GL_RAIN_EFFECT = -2;
	public static final int TYPE_GL_PARTICLE_HAND_EFFECT = -3;
	/**
	 * A Java float takes four bytes.
	 */
	public static final int BYTES_PER_FLOAT = 4;

}
