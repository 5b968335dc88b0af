/*
 * Draws one textured quad per particle with OpenGL ES 2.0. The constructor uploads a unit quad's
 * vertices, the same values again as texture coordinates, and six indices into GL buffers. Each
 * draw recomputes the particle's corners with fillQuad, overwrites the position buffer with them,
 * binds both attribute buffers and the index buffer, and issues one indexed draw. The stored
 * aspect ratio is read at every draw, and all GL calls need a current GL context on the calling
 * thread.
 */
package com.cyvelor.fluidwallpaper.engine;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Helper class to draw a quad. It loads the geometry into GL buffers and draws
 * the quad for a particle using the given shader program.
 */
public class QuadRenderer extends Quad {
	/**
	 * Two triangles that share the diagonal from corner 0 to corner 2, using the corner order that
	 * fillQuad writes.
	 */
	private static final short[] INDICES = { 0, 1, 2, 0, 2, 3 };
	float[] vertices = new float[8];
	float aspectRatio = 1;
	/**
	 * Direct native-order buffer of 32 bytes, which holds exactly the eight floats of one quad and
	 * is refilled on each draw.
	 */
	FloatBuffer vertexBuffer3;


	protected int[] texCoordBuffer;

	/**
	 * Corners are written as lower-left, upper-left, upper-right, lower-right. The smaller
	 * half-extent is quadSize and the other is scaled: with quadSize 0.1, aspect 0.5 gives
	 * halfWidth 0.2 and halfHeight 0.1, while aspect 2 gives halfWidth 0.1 and halfHeight 0.2.
	 */
	public static void fillQuad(float pivotX, float pivotY, float aspectRatio, float quadSize, float[] outPositions) {
		final float halfWidth;
		final float halfHeight;

		if (aspectRatio < 1.0) {
			halfHeight = quadSize;
			halfWidth  = quadSize / aspectRatio;
		} else {
			halfWidth  = quadSize;
			halfHeight = quadSize * aspectRatio;
		}

		outPositions[0] = pivotX - halfWidth;
		outPositions[1] = pivotY - halfHeight;

		outPositions[2] = pivotX - halfWidth;
		outPositions[3] = pivotY + halfHeight;

		outPositions[4] = pivotX + halfWidth;
		outPositions[5] = pivotY + halfHeight;

		outPositions[6] = pivotX + halfWidth;
		outPositions[7] = pivotY - halfHeight;
	}

	public QuadRenderer(float aspectRatio) {
		vertexBuffer3 = ByteBuffer.allocateDirect(32)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		setAspectRatio(aspectRatio);

		float[] vertices = Quad.createVertices(1, 1);
		uploadBuffers(vertices, INDICES);
	}

	@Override
	void uploadBuffers(float[] vertices, short[] indices) {
		texCoordBuffer = new int[1];

		GLES20.glGenBuffers(1, vertexBuffer, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
		Buffer buffer = BufferUtils.createFloatBuffer(vertices);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// The texture coordinate buffer is filled from the same vertex data as the position
		// buffer.
		GLES20.glGenBuffers(1, texCoordBuffer, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBuffer[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glGenBuffers(1, indexBuffer, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
		Buffer buffer1 = BufferUtils.createShortBuffer(indices);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer1.capacity() * 2,
				buffer1, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	@Override
	public void release() {
		// The base class frees its own buffers first, then the buffer this class created is
		// deleted and its stored handle set to 0.
		super.release();

		GLES20.glDeleteBuffers(1, texCoordBuffer, 0);
		texCoordBuffer[0] = 0;
	}

	void draw(int hProgram, Particle particle) {

		int position = GLES20.glGetAttribLocation(hProgram, "position");

		// bind the vertex buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);

		// The particle's magnitude serves as the half-size of a quad centred on its position.
		fillQuad(particle.position[0], particle.position[1], aspectRatio, particle.magnitude, vertices);

		// clear resets position and limit, and position(0) rewinds after put so that glBufferData
		// reads all eight floats from the start.
		vertexBuffer3.clear();
		vertexBuffer3.put(vertices).position(0);

		// Replaces the bound position buffer's contents with this particle's corners on every
		// call.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
				vertexBuffer3.capacity() * 4, vertexBuffer3, GLES20.GL_STATIC_DRAW);

		// and enable it
		GLES20.glEnableVertexAttribArray(position);

		// populate it with the GL_FLOAT data
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT,
				false, 0, 0);

		int vTexture = GLES20.glGetAttribLocation(hProgram, "vTexture");

		// bind the texture coord buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBuffer[0]);

		// and enable it
		GLES20.glEnableVertexAttribArray(vTexture);

		// populate it with the GL_FLOAT data
		GLES20.glVertexAttribPointer(vTexture, 2, GLES20.GL_FLOAT,
				false, 0, 0);

		// bind the index buffer
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);

		// draw the quad
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT,
				0);

		// unbind
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		// disable the attribute
		GLES20.glDisableVertexAttribArray(vTexture);
	}

	/**
	 * Only stores the value, which takes effect at the next draw.
	 */
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}
}
