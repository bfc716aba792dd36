package com.zennevo.uiengine.keyguard.opengl.object;

/**
 * Points and direction vectors of the particle effects, in GL coordinates.
 */
public class Geometry {

	public static class Point {
		public final float x, y, z;

		public Point(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	public static class Vector {
		public final float x, y, z;

		public Vector(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
