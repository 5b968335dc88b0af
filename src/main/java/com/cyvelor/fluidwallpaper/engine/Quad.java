package com.cyvelor.fluidwallpaper.engine;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * A full-screen quad in GL buffers, drawn with the "position" (vec2) attribute of a program.
 * One Quad may be shared by several RenderPasses, so release() may be called more than once.
 */
public class Quad {
    /**
     * Corners in clip space, in the order left-bottom, left-top, right-top, right-bottom.
     */
    private static final float[] FULL_SCREEN = { -1, -1, -1, 1, 1, 1, 1, -1 };
    private static final short[] INDICES = { 0, 1, 2, 0, 2, 3 };

    protected int[] vertexBuffer = new int[1];
    protected int[] indexBuffer = new int[1];

    /**
     * Creates no GL object yet: the buffers are uploaded on the first drawQuad, so subclasses that
     * upload their own buffers (QuadRenderer) do not upload twice.
     */
    public Quad() {
    }

    /**
     * Texture coordinates of a w by h rectangle in the corner order of QuadRenderer.fillQuad
     * (left-bottom, left-top, right-top, right-bottom). t runs downward like bitmap rows, so
     * (1, 1) shows an uploaded bitmap upright.
     */
    public static float[] createVertices(int w, int h) {
        return new float[] { 0, h, 0, 0, w, 0, w, h };
    }

    void uploadBuffers(float[] vertices, short[] indices) {
        GLES20.glGenBuffers(1, vertexBuffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
        Buffer buffer = BufferUtils.createFloatBuffer(vertices);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glGenBuffers(1, indexBuffer, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        Buffer buffer1 = BufferUtils.createShortBuffer(indices);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer1.capacity() * 2, buffer1, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Draws into whatever framebuffer and viewport are current; the program must be in use.
     */
    public void drawQuad(int program) {
        if (vertexBuffer[0] == 0)
            uploadBuffers(FULL_SCREEN, INDICES);

        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(position);
    }

    /**
     * Buffer names are zeroed after deletion, so a second call deletes nothing.
     */
    public void release() {
        if (vertexBuffer[0] != 0) {
            GLES20.glDeleteBuffers(1, vertexBuffer, 0);
            vertexBuffer[0] = 0;
        }
        if (indexBuffer[0] != 0) {
            GLES20.glDeleteBuffers(1, indexBuffer, 0);
            indexBuffer[0] = 0;
        }
    }
}
