package com.cyvelor.fluidwallpaper.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.DebugLog;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlUtil {
    /**
     * A render texture format: the internal format (GL_RGBA16F ...) and the pixel format
     * (GL_RGBA ...), the order FrameBufferTexture takes them in.
     */
    public static class Size {
        public final int internalFormat;
        public final int format;

        public Size(int internalFormat, int format) {
            this.internalFormat = internalFormat;
            this.format = format;
        }
    }

    /**
     * The full-screen quad of drawIndexedQuad mirrored top to bottom, for flipped draws.
     */
    private static final FloatBuffer FLIPPED_QUAD = BufferUtils.createFloatBuffer(new float[]{
            -1, 1,
            -1, -1,
            1, -1,
            1, 1
    });

    /**
     * Returns the format when a texture of it can be the color attachment of a complete
     * framebuffer, else null.
     */
    public static Size findTextureFormat(int internalFormat, int format, int type) {
        return isRenderable(internalFormat, format, type) ? new Size(internalFormat, format) : null;
    }

    // Allocates a 4x4 texture, attaches it to a new framebuffer and asks for completeness. Both
    // objects are deleted again and framebuffer 0 and texture 0 are left bound.
    private static boolean isRenderable(int internalFormat, int format, int type) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        int texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, 4, 4, 0, format, type, null);

        GLES20.glGenFramebuffers(1, ids, 0);
        int framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        ids[0] = framebuffer;
        GLES20.glDeleteFramebuffers(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        ids[0] = texture;
        GLES20.glDeleteTextures(1, ids, 0);
        clearGlErrors("texture format " + internalFormat);
        return status == GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    /**
     * Holds the program's active uniforms, and answers any other name asked for with
     * glGetUniformLocation (-1 when the program has no such uniform), keeping the answer. Callers
     * unbox get(name) straight into glUniform*, so no name may answer null.
     */
    public static Map<String, Integer> getUniformLocations(final int program) {
        Map<String, Integer> locations = lookUpOnDemand(program, false);
        int[] count = new int[1];
        int[] size = new int[1];
        int[] type = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_UNIFORMS, count, 0);
        for (int i = 0; i < count[0]; i++) {
            String name = GLES20.glGetActiveUniform(program, i, size, 0, type, 0);
            if (name == null)
                continue;
            // Arrays are reported as "name[0]"; callers ask by the bare name.
            if (name.endsWith("[0]"))
                name = name.substring(0, name.length() - 3);
            locations.put(name, GLES20.glGetUniformLocation(program, name));
        }
        return locations;
    }

    /**
     * Answers each vertex attribute name with glGetAttribLocation, keeping the answer.
     */
    public static Map<String, Integer> getAttribLocations(final int program) {
        return lookUpOnDemand(program, true);
    }

    private static Map<String, Integer> lookUpOnDemand(final int program, final boolean attrib) {
        return new ConcurrentHashMap<String, Integer>() {
            @Override
            public Integer get(Object key) {
                Integer location = super.get(key);
                if (location == null && key instanceof String) {
                    location = attrib ? GLES20.glGetAttribLocation(program, (String) key)
                            : GLES20.glGetUniformLocation(program, (String) key);
                    put((String) key, location);
                }
                return location;
            }
        };
    }

    /**
     * h, s and v run 0..1; out receives r, g, b in 0..1. h 0 and 1 are both red.
     */
    public static void hsvToRgb(float h, float s, float v, float[] out) {
        float hh = (h - (float) Math.floor(h)) * 6.0f;
        int i = (int) Math.floor(hh);
        float f = hh - i;
        float p = v * (1 - s);
        float q = v * (1 - f * s);
        float t = v * (1 - (1 - f) * s);
        switch (i % 6) {
            case 0: out[0] = v; out[1] = t; out[2] = p; break;
            case 1: out[0] = q; out[1] = v; out[2] = p; break;
            case 2: out[0] = p; out[1] = v; out[2] = t; break;
            case 3: out[0] = p; out[1] = q; out[2] = v; break;
            case 4: out[0] = t; out[1] = p; out[2] = v; break;
            default: out[0] = v; out[1] = p; out[2] = q; break;
        }
    }

    /**
     * A packed ARGB color as {r, g, b, a}, each 0..1.
     */
    public static float[] argbToFloats(int color) {
        return new float[]{
                ((color >> 16) & 0xff) / 255.0f,
                ((color >> 8) & 0xff) / 255.0f,
                (color & 0xff) / 255.0f,
                ((color >>> 24) & 0xff) / 255.0f
        };
    }

    /**
     * Drains and logs every pending GL error; never throws.
     */
    public static void clearGlErrors(String tag) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            DebugLog.logError(tag + ": glError " + error);
        }
    }

    /**
     * Draws the quad in vbo/ibo with the program in use, its position attribute at location 0.
     * A null dest draws to framebuffer 0 over surfaceW x surfaceH, else into dest over its size.
     * flip draws the quad mirrored top to bottom.
     */
    public static void drawIndexedQuad(FrameBufferTexture dest, boolean flip, int surfaceW, int surfaceH,
                                       int vbo, int ibo) {
        bindTarget(dest, surfaceW, surfaceH);
        if (flip) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, FLIPPED_QUAD);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, 0);
        }
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    // framebuffer 0 over surfaceW x surfaceH when dest is null, else dest over its size
    private static void bindTarget(FrameBufferTexture dest, int surfaceW, int surfaceH) {
        if (dest == null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, surfaceW, surfaceH);
        } else {
            dest.bindFramebuffer();
            GLES20.glViewport(0, 0, dest.width, dest.height);
        }
    }

    /**
     * Draws quad with program into dest (framebuffer 0 over surfaceW x surfaceH when null),
     * clearing the target to opaque black first when clear is set.
     */
    public static void renderPass(FrameBufferTexture dest, int program, boolean clear,
                                  int surfaceW, int surfaceH, Quad quad) {
        bindTarget(dest, surfaceW, surfaceH);
        if (clear) {
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        quad.drawQuad(program);
    }

    /**
     * The shader resources are encrypted and this build ships no decoder: nothing is decoded, and
     * every call throws.
     */
    public static void decryptStream(InputStream in, OutputStream out, String key) throws IOException {
        throw new IOException("shader resources are encrypted and no decoder ships with this build");
    }

    /**
     * Loads an asset as GL_RGBA / GL_UNSIGNED_BYTE, linear, clamped to edge. Null when it can't be
     * read.
     */
    public static GlTexture loadDefaultAsset(String asset) {
        return loadAssetTexture(asset, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR,
                GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Null when the asset can't be read. A mipmap filter gets its mip chain generated here.
     */
    public static GlTexture loadAssetTexture(String asset, int format, int type, int filter, int wrap) {
        Bitmap bitmap;
        try {
            InputStream stream = FluidWallpaperApplication.getAppContext().getAssets().open(asset);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            DebugLog.logError("load asset " + asset + ": " + e);
            return null;
        }
        return createTexture(bitmap, format, type, filter, wrap);
    }

    /**
     * Null when the resource doesn't decode to a bitmap.
     */
    public static GlTexture loadResourceTexture(int resId, int format, int type, int filter, int wrap) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(FluidWallpaperApplication.getAppContext().getResources(), resId);
        } catch (RuntimeException e) {
            DebugLog.logError("load resource " + resId + ": " + e);
            return null;
        }
        return createTexture(bitmap, format, type, filter, wrap);
    }

    /**
     * uri is a file path when isPath is set, else a content or file uri. Null when it can't be
     * read.
     */
    public static Bitmap loadBitmap(String uri, boolean isPath) {
        try {
            if (isPath)
                return BitmapFactory.decodeFile(uri);
            Context context = FluidWallpaperApplication.getAppContext();
            InputStream stream = context.getContentResolver().openInputStream(Uri.parse(uri));
            if (stream == null)
                return null;
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            return bitmap;
        } catch (Exception e) {
            DebugLog.logError("load bitmap " + uri + ": " + e);
            return null;
        }
    }

    /**
     * The asset image multiplied by the overlay asset, rendered into a texture of the asset's size
     * in the engine's rgba format. Null when the asset can't be read.
     */
    public static GlTexture blendAsset(String asset, String overlayAsset, int format, int type, int filter,
                                       int wrap, FluidEngine.TextureFormats formats) {
        return blend(loadAssetTexture(asset, format, type, filter, wrap), overlayAsset, format, type,
                filter, wrap, formats);
    }

    /**
     * Like blendAsset, with a drawable resource as the image. Null when it can't be read.
     */
    public static GlTexture blendResource(int resId, String overlayAsset, int format, int type, int filter,
                                          int wrap, FluidEngine.TextureFormats formats) {
        return blend(loadResourceTexture(resId, format, type, filter, wrap), overlayAsset, format, type,
                filter, wrap, formats);
    }

    /**
     * resId 0 blends the "star.webp" asset; otherwise the resource, falling back to the star asset
     * when the resource can't be read.
     */
    public static GlTexture blendWithDefault(int resId, String overlayAsset, FluidEngine.TextureFormats formats) {
        GlTexture texture = null;
        if (resId != 0)
            texture = blendResource(resId, overlayAsset, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                    GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, formats);
        if (texture == null)
            texture = blendAsset("star.webp", overlayAsset, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                    GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE, formats);
        return texture;
    }

    // Converts to ARGB_8888 to match the GL_RGBA / GL_UNSIGNED_BYTE upload, uploads and recycles.
    private static GlTexture createTexture(Bitmap bitmap, int format, int type, int filter, int wrap) {
        if (bitmap == null)
            return null;
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap temp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = temp;
        }
        GlTexture texture = new GlTexture(bitmap, format, type, filter, wrap);
        bitmap.recycle();
        if (texture.mipmapped) {
            texture.bind(0);
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            texture.unbind();
        }
        return texture;
    }

    // Draws image times overlay into a new render texture; both source textures are deleted.
    private static GlTexture blend(GlTexture image, String overlayAsset, int format, int type, int filter,
                                   int wrap, FluidEngine.TextureFormats formats) {
        if (image == null)
            return null;
        GlTexture overlay = loadAssetTexture(overlayAsset, format, type, filter, GLES20.GL_REPEAT);
        if (overlay == null)
            return image;
        FrameBufferTexture target = new FrameBufferTexture(image.getWidth(), image.getHeight(),
                formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type, filter,
                new float[]{0, 0, 0, 0}, wrap);
        Map<String, ShaderProgram.UniformValue> inputs = new ConcurrentHashMap<>();
        inputs.put(ShaderProgram.UNIFORM_INPUT_TEXTURE, new ShaderProgram.UniformValue(image, null, null));
        inputs.put("overlayTexture", new ShaderProgram.UniformValue(overlay, null, null));
        RenderPass pass = new RenderPass(new SourceProgram(ShaderProgram.VERTEX_SHADER_MEDIUMP, BLEND_FRAGMENT_SHADER), new Quad(), inputs, target);
        GLES20.glDisable(GLES20.GL_BLEND);
        pass.draw();
        pass.destroy();
        image.deleteTexture();
        overlay.deleteTexture();
        return target;
    }

    static final String BLEND_FRAGMENT_SHADER =
            "precision highp float;\n" +
                    "varying vec2 textureCoordinate; \n" +
                    "uniform sampler2D inputImageTexture; \n" +
                    "uniform sampler2D overlayTexture; \n" +
                    "void main() \n" +
                    "{\n" +
                    "   gl_FragColor = texture2D(inputImageTexture, textureCoordinate) * texture2D(overlayTexture, textureCoordinate); \n" +
                    "}";

    /**
     * A program linked from the given vertex and fragment sources.
     */
    static class SourceProgram extends ShaderProgram {
        SourceProgram(String vertexShader, String fragmentShader) {
            vertexShaderId = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            fragmentShaderId = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
            programId = GLES20.glCreateProgram();
            GLES20.glAttachShader(programId, vertexShaderId);
            GLES20.glAttachShader(programId, fragmentShaderId);
            GLES20.glLinkProgram(programId);
            uniformLocations = GlUtil.getUniformLocations(programId);
        }
    }
}
