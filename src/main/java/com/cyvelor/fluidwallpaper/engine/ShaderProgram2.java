package com.cyvelor.fluidwallpaper.engine;

import android.opengl.GLES20;

public class ShaderProgram2 extends ShaderProgram {
	/**
	 * Maps clip-space position in [-1,1] to a texture coordinate in [0,1]; -1 becomes 0, 0 becomes
	 * 0.5 and 1 becomes 1.
	 */
	public static final String VERTEX_SHADER =
			// Position information will be an attribute
			"precision mediump float;\n" +
					"attribute vec2 position;\n" +
					// Output value for use in the fragment shader
					"varying vec2 textureCoordinate;\n" +
					// Standard global variable that must always be set in a
					// vertex shader
					"void main() {\n" +
					// This will be passed into the fragment shader.
					"    textureCoordinate = position * 0.5 + 0.5;\n" +
					// gl_Position is a special variable used to store the
					// final position.
					"    gl_Position = vec4(position, 0.0, 1.0);\n" +
					"}";

	public static final String FRAGMENT_SHADER =
			"precision highp float;\n" + // Set the default precision to high.
			// Texture coordinates are passed in from the vertex shader.
			"varying vec2 textureCoordinate; \n" +
			// This is the texture
			"uniform sampler2D inputImageTexture; \n" +
			// Tile Factor
			"uniform vec2 tileFactor; \n" +
			"void main() \n" +
			"{\n" +
			// Samples the texture at the tiled texture coordinates
			"   gl_FragColor = texture2D(inputImageTexture, textureCoordinate * tileFactor); \n" +
			"}";

	/**
	 * Issues GL calls, so it must run on a thread with a current GL context.
	 */
	public ShaderProgram2() {
		initProgram();
	}

	void initProgram() {
		vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);

		// create empty OpenGL ES Program
		programId = GLES20.glCreateProgram();

		// add the vertex shader to program
		GLES20.glAttachShader(programId, vertexShaderId);

		// add the fragment shader to program
		GLES20.glAttachShader(programId, fragmentShaderId);

		// creates OpenGL ES program executable
		GLES20.glLinkProgram(programId);

		// Read after linking, because uniform locations exist only in a linked program.
		uniformLocations = GlUtil.getUniformLocations(programId);
	}
}
