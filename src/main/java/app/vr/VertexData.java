package app.vr;

/**
 * GL objects of one mesh: buffers[0] is the vertex buffer id, buffers[1] the vertex count, and
 * textures the texture ids it is drawn with.
 */
public class VertexData {
	public final int[] buffers = new int[2];
	public final int[] textures;

	public VertexData(int textureCount) {
		textures = new int[textureCount];
	}
}
