/*
 * Builds a GL program that draws a texture over a full-screen quad with every channel scaled by a
 * uniform alpha. The constructor compiles and links at once, so a GL context must be current on
 * the calling thread. initShaders fills the shader, program and uniform-location fields inherited
 * from ShaderProgram, which later draw code reads.
 */
package com.cyvelor.fluidwallpaper.engine;

import android.opengl.GLES20;

public class AlphaBlendProgram extends ShaderProgram {
    /**
     * Maps clip-space position to texture space: -1 becomes 0, 0 becomes 0.5 and 1 becomes 1.
     */
    public static final String vertexShaderSource =
            "precision mediump float;\n" +
                    "attribute vec2 position;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main() {\n" +
                    "    textureCoordinate = position * 0.5 + 0.5;\n" +
                    "    gl_Position = vec4(position, 0.0, 1.0);\n" +
                    "}";

    /**
     * Alpha multiplies all four components, so 0.5 halves RGB as well as A; the output stays
     * premultiplied rather than only fading coverage.
     */
    public static final String fragmentShaderSource =
            "precision highp float;\n" +
                    "varying vec2 textureCoordinate; \n" +
                    "uniform sampler2D inputImageTexture; \n" +
                    "uniform float alpha; \n" +
                    "void main() \n" +
                    "{\n" +
                    "   gl_FragColor = alpha * texture2D(inputImageTexture, textureCoordinate); \n" +
                    "}";

    public AlphaBlendProgram() {
        initShaders();
    }

    void initShaders() {
        vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        programId = GLES20.glCreateProgram();
        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);
        GLES20.glLinkProgram(programId);
        // Uniform locations are only defined after linking, so this lookup must follow
        // glLinkProgram.
        uniformLocations = GlUtil.getUniformLocations(programId);
    }
}
