package com.zennevo.uiengine.keyguard.opengl.object;

import android.graphics.Color;
import android.opengl.GLES20;

import com.zennevo.uiengine.keyguard.opengl.util.GLConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A ring of at most maxParticleCount particles drawn as GL_POINTS. Each particle keeps its start
 * point, colour, direction (already scaled by its speed), start time and size; the shader moves it
 * along its direction. Particles are added on the UI or GL thread and drawn on the GL thread, so
 * both are synchronized. When the ring is full the oldest particle is replaced.
 */
public class ParticleSystem {
	private static final int POSITION_COMPONENT_COUNT = 3;
	private static final int COLOR_COMPONENT_COUNT = 3;
	private static final int VECTOR_COMPONENT_COUNT = 3;
	private static final int TOTAL_COMPONENT_COUNT = POSITION_COMPONENT_COUNT + COLOR_COMPONENT_COUNT
			+ VECTOR_COMPONENT_COUNT + 1 + 1;
	private static final int STRIDE = TOTAL_COMPONENT_COUNT * GLConstants.BYTES_PER_FLOAT;

	private final FloatBuffer particles;
	private final int maxParticleCount;
	private int currentParticleCount;
	private int nextParticle;

	public ParticleSystem(int maxParticleCount) {
		this.maxParticleCount = maxParticleCount;
		particles = ByteBuffer.allocateDirect(maxParticleCount * STRIDE)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public synchronized void addParticle(Geometry.Point position, int color, Geometry.Vector direction,
			float particleStartTime, float size) {
		int offset = nextParticle * TOTAL_COMPONENT_COUNT;
		nextParticle = (nextParticle + 1) % maxParticleCount;
		if (currentParticleCount < maxParticleCount) {
			currentParticleCount++;
		}
		particles.position(offset);
		particles.put(new float[] { position.x, position.y, position.z,
				Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
				direction.x, direction.y, direction.z, particleStartTime, size });
	}

	public synchronized int getCurrentParticleCount() {
		return currentParticleCount;
	}

	/**
	 * Binds the five attributes (position, colour, direction, start time, size) to the given
	 * locations of the current program and draws every live particle.
	 */
	public synchronized void draw(int aPosition, int aColor, int aDirection, int aStartTime, int aSize) {
		int offset = 0;
		offset = bind(offset, aPosition, POSITION_COMPONENT_COUNT);
		offset = bind(offset, aColor, COLOR_COMPONENT_COUNT);
		offset = bind(offset, aDirection, VECTOR_COMPONENT_COUNT);
		offset = bind(offset, aStartTime, 1);
		bind(offset, aSize, 1);
		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, currentParticleCount);
	}

	private int bind(int offset, int location, int count) {
		particles.position(offset);
		GLES20.glVertexAttribPointer(location, count, GLES20.GL_FLOAT, false, STRIDE, particles);
		GLES20.glEnableVertexAttribArray(location);
		return offset + count;
	}
}
