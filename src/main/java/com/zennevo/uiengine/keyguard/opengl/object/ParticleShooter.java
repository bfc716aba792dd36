package com.zennevo.uiengine.keyguard.opengl.object;

import android.opengl.Matrix;

import java.util.Random;

/**
 * Emits particles from one point: each particle's direction is the shooter's direction turned by
 * a random angle within angleVariance (degrees) on each axis and lengthened by up to speedVariance
 * times, then scaled by the speed given to addParticles.
 */
public class ParticleShooter {
	private final Geometry.Point position;
	private final int color;
	private final float angleVariance;
	private final float speedVariance;
	private final float[] directionVector = new float[4];
	private final float[] rotationMatrix = new float[16];
	private final float[] resultVector = new float[4];
	private final Random random = new Random();

	public ParticleShooter(Geometry.Point position, Geometry.Vector direction, int color,
			float angleVarianceInDegrees, float speedVariance) {
		this.position = position;
		this.color = color;
		this.angleVariance = angleVarianceInDegrees;
		this.speedVariance = speedVariance;
		directionVector[0] = direction.x;
		directionVector[1] = direction.y;
		directionVector[2] = direction.z;
	}

	/**
	 * Adds count particles of the given point size, stamped with currentTime (seconds on the
	 * renderer's clock).
	 */
	public void addParticles(ParticleSystem particleSystem, float currentTime, int count, float size, float speed) {
		for (int i = 0; i < count; i++) {
			Matrix.setRotateEulerM(rotationMatrix, 0,
					(random.nextFloat() - 0.5f) * angleVariance,
					(random.nextFloat() - 0.5f) * angleVariance,
					(random.nextFloat() - 0.5f) * angleVariance);
			Matrix.multiplyMV(resultVector, 0, rotationMatrix, 0, directionVector, 0);
			float speedAdjustment = (1f + random.nextFloat() * speedVariance) * speed;
			Geometry.Vector direction = new Geometry.Vector(resultVector[0] * speedAdjustment,
					resultVector[1] * speedAdjustment, resultVector[2] * speedAdjustment);
			particleSystem.addParticle(position, color, direction, currentTime, size);
		}
	}
}
