/*
 * Static helpers for GL texture and shader setup. Bitmaps or resources are uploaded into new 2D
 * textures with chosen filtering and wrap, or with a GLES 1.x-style per-pixel copy. fillFormatInfo
 * maps an image-format constant to GL format, type and component count. The curve shader templates
 * are completed by formatShaderSource before compiling. Every GL call needs a current context on
 * the calling thread.
 */
package com.cyvelor.fluidwallpaper.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class TextureUtils {
    /**
     * Converts clip-space vPosition to texture coordinates with (v + 1) / 2, so -1 maps to 0 and 1
     * maps to 1.
     */
    public static final String passthroughVertexShader =
            "attribute vec2 vPosition;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main() {\n" +
                    "gl_Position = vec4(vPosition, 0.0, 1.0);\n" +
                    "textureCoordinate = (vPosition.xy + 1.0) / 2.0;\n" +
                    "}\n";
    /**
     * Template: %d is the array length and %.1f the largest index; each channel indexes the array
     * and takes its own component. With precision 255.0, red 0.5 gives int(127.5) = 127 and red
     * 1.0 gives 255.
     */
    public static final String curveFragmentShader =
            "precision mediump float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform vec3 curveArray[%d];\n" +
                    "const float curvePrecision = %.1f;\n" +
                    "void main() {\n" +
                    "vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "gl_FragColor = vec4(curveArray[int(src.r * curvePrecision)].r,\n" +
                    "curveArray[int(src.g * curvePrecision)].g, \n" +
                    "curveArray[int(src.b * curvePrecision)].b, src.a);\n" +
                    "}";
    /**
     * Same lookup, but one float array is shared by all three channels, so one curve applies to R,
     * G and B alike.
     */
    public static final String curveRgbFragmentShader =
            "precision mediump float;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform float curveArrayRGB[%d];\n" +
                    "const float curvePrecision = %.1f;\n" +
                    "void main() {\n" +
                    "vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "gl_FragColor = vec4(curveArrayRGB[int(src.r * curvePrecision)],\n" +
                    "curveArrayRGB[int(src.g * curvePrecision)],\n" +
                    "curveArrayRGB[int(src.b * curvePrecision)],\n" +
                    "src.a);\n" +
                    "}";
    /**
     * Matches the array name declared in curveRgbFragmentShader and is used to look up its uniform
     * location.
     */
    public static final String curveArrayRgbName = "curveArrayRGB";

    /**
     * Only the six RGB and RGBA constants have a mapping in fillFormatInfo; the luminance ones
     * fall to its default.
     */
    public enum ImageFormat {
        CGE_FORMAT_RGB_INT8,   //< 8
        CGE_FORMAT_RGB_INT16,  //< 16
        CGE_FORMAT_RGB_FLOAT32,//< 32

        CGE_FORMAT_RGBA_INT8, ///< 8
        CGE_FORMAT_RGBA_INT16, ///< 16
        CGE_FORMAT_RGBA_FLOAT32,///< 32

        CGE_FORMAT_LUMINANCE,   ///< 灰度
        CGE_FORMAT_LUMINANCE_ALPHA
    }

    /**
     * Output holder that fillFormatInfo writes into.
     */
    public static class FormatInfo {
        public int glType;
        public int glFormat;
        public int componentCount;
    }

    /**
     * A null info computes the values and discards them; a componentCount of 0 marks a format with
     * no GL mapping.
     */
    public static void fillFormatInfo(ImageFormat format, FormatInfo info) {
        int glType;
        int glFormat;
        int componentCount;

        switch (format) {
            case CGE_FORMAT_RGBA_INT8:
                glFormat = GLES20.GL_RGBA;
                glType = GLES20.GL_UNSIGNED_BYTE;
                componentCount = 4;
                break;
            case CGE_FORMAT_RGBA_INT16:
                glFormat = GLES20.GL_RGBA;
                glType = GLES20.GL_UNSIGNED_SHORT;
                componentCount = 4;
                break;
            case CGE_FORMAT_RGBA_FLOAT32:
                glFormat = GLES20.GL_RGBA;
                glType = GLES20.GL_FLOAT;
                componentCount = 4;
                break;
            case CGE_FORMAT_RGB_INT8:
                glFormat = GLES20.GL_RGB;
                glType = GLES20.GL_UNSIGNED_BYTE;
                componentCount = 3;
                break;
            case CGE_FORMAT_RGB_INT16:
                glFormat = GLES20.GL_RGB;
                glType = GLES20.GL_UNSIGNED_SHORT;
                componentCount = 3;
                break;
            case CGE_FORMAT_RGB_FLOAT32:
                glFormat = GLES20.GL_RGB;
                glType = GLES20.GL_FLOAT;
                componentCount = 3;
                break;
            default:
                // The chained assignment sets all three to 0 for unmapped formats such as the
                // luminance ones.
                componentCount = glFormat = glType = 0;
                break;
        }

        if (info != null) {
            info.glFormat = glFormat;
            info.glType = glType;
            info.componentCount = componentCount;
        }
    }

    /**
     * format serves as the GL internal format. The bitmap is recycled after upload because
     * texImage2D has already copied its pixels into GL.
     */
    public static int loadTextureFromResource(Context context, int resId, int format, int type, int filter, int wrap) {
        final int textureId;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        textureId = loadTextureFromBitmap(bitmap, format, type, filter, wrap);
        bitmap.recycle();
        return textureId;
    }

    /**
     * Leaves the new texture bound to GL_TEXTURE_2D on the active unit when it returns; only level
     * 0 is uploaded.
     */
    public static int loadTextureFromBitmap(Bitmap bitmap, int format, int type, int filter, int wrap) {
        final int textureIds[] = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, format, bitmap, type, 0);
        applyTextureParams(GLES20.GL_TEXTURE_2D, filter, wrap);
        return textureIds[0];
    }


    /**
     * Copies pixels row by row, top row first, converting each packed ARGB int into R, G, B, A
     * bytes. The buffer holds width * height * 4 bytes, so a 64x32 bitmap needs 8192. Filtering is
     * always nearest, and wrap is set only when repeat is true.
     */
    public static int loadTextureGles10(Bitmap bitmap, boolean repeat) {
        final int textureIds[] = new int[1];
        GLES10.glGenTextures(1, textureIds, 0);

        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureIds[0]);
        // The env mode only affects GLES 1.x fixed-function drawing; shaders ignore it.
        GLES10.glTexEnvf(GLES10.GL_TEXTURE_ENV, GLES10.GL_TEXTURE_ENV_MODE, GLES10.GL_MODULATE);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_NEAREST);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_NEAREST);
        if (repeat) {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }
        int x, y, color;
        ByteBuffer mBBuffer;
        byte rgba[] = new byte[4];
        mBBuffer = ByteBuffer.allocateDirect(bitmap.getHeight() * bitmap.getWidth() * 4);
        mBBuffer.order(ByteOrder.nativeOrder());
        for (y = 0; y < bitmap.getHeight(); y++) {
            for (x = 0; x < bitmap.getWidth(); x++) {
                color = bitmap.getPixel(x, y);
                rgba[0] = (byte) Color.red(color);
                rgba[1] = (byte) Color.green(color);
                rgba[2] = (byte) Color.blue(color);
                rgba[3] = (byte) Color.alpha(color);
                mBBuffer.put(rgba);
            }
        }
        // The puts advanced the position to the end, so it must be reset or glTexImage2D would
        // read from the end of the buffer.
        mBBuffer.position(0);
        GLES20.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, mBBuffer);

        return textureIds[0];
    }

    // Mipmap filters are only valid for minification, so they map to a plain magnification filter.
    private static void applyTextureParams(int textureType, int filter, int wrap) {
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        // For example GL_LINEAR_MIPMAP_NEAREST keeps that minification filter but sets
        // magnification to GL_LINEAR, and a plain GL_NEAREST is used for both.
        if (filter == GLES20.GL_LINEAR_MIPMAP_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        else if (filter == GLES20.GL_NEAREST_MIPMAP_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        else if (filter == GLES20.GL_NEAREST_MIPMAP_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        else if (filter == GLES20.GL_LINEAR_MIPMAP_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        else GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, wrap);        /*  horizontal wrap  */
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, wrap);        /*  vertical wrap  */
    }

    /**
     * Returns the largest width or height the driver accepts for a texture.
     */
    public static int getMaxTextureSize() {
        int[] result = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, result, 0);
        return result[0];
    }

    /**
     * low is tested before high, so when low exceeds high the result is high: clamp(5, 10, 2)
     * becomes 10, then 2. NaN fails both comparisons and is returned unchanged.
     */
    public static float clampFloat(float value, float low, float high) {
        if (value < low) {
            value = low;
        }

        if (value > high) {
            value = high;
        }

        return value;
    }

    /**
     * Same order as clampFloat: with low above high, the result is high.
     */
    public static int clampInt(int value, int low, int high) {
        if (value < low) {
            value = low;
        }

        if (value > high) {
            value = high;
        }
        return value;
    }

    /**
     * The bounds are strict, so exactly 0.001 or -0.001 is not near zero, and NaN returns false.
     */
    public static boolean isNearZero(float value) {
        return value < 0.001f && value > -0.001f;
    }

    /**
     * Fills the template's %d with value and its %.1f with value - 1, in that order. With 256, the
     * array is declared with 256 entries and the precision is 255.0, so int(1.0 * 255.0) = 255
     * stays in range.
     */
    public static String formatShaderSource(String source, int value) {
        // GLSL needs a '.' decimal separator whatever the device locale is.
        return String.format(Locale.US, source, value, (float) value - 1.0f);
    }

    /**
     * The last constant's ordinal, 30, equals the number of modes listed before it.
     */
    public enum BlendMode {
        CGE_BLEND_MIX,
        CGE_BLEND_DISSOLVE,
        CGE_BLEND_DARKEN,
        CGE_BLEND_MULTIPLY,
        CGE_BLEND_COLORBURN,
        CGE_BLEND_LINEARBURN,
        CGE_BLEND_DARKER_COLOR,
        CGE_BLEND_LIGHTEN,
        CGE_BLEND_SCREEN,
        CGE_BLEND_COLORDODGE,
        CGE_BLEND_LINEARDODGE,
        CGE_BLEND_LIGHTERCOLOR,
        CGE_BLEND_OVERLAY,
        CGE_BLEND_SOFTLIGHT,
        CGE_BLEND_HARDLIGHT,
        CGE_BLEND_VIVIDLIGHT,
        CGE_BLEND_LINEARLIGHT,
        CGE_BLEND_PINLIGHT,
        CGE_BLEND_HARDMIX,
        CGE_BLEND_DIFFERENCE,
        CGE_BLEND_EXCLUDE,
        CGE_BLEND_SUBTRACT,
        CGE_BLEND_DIVIDE,
        CGE_BLEND_HUE,
        CGE_BLEND_SATURATION,
        CGE_BLEND_COLOR,
        CGE_BLEND_LUMINOSITY,
        CGE_BLEND_ADD,
        CGE_BLEND_ADDREV,
        CGE_BLEND_COLORBW,
        CGE_BLEND_TYPE_MAX_NUM
    }
}
