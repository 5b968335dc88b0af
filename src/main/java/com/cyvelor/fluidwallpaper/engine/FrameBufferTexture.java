/*
 * Wraps an offscreen render target: a GL framebuffer with one 2D texture as its color attachment,
 * so passes can draw into it and later sample it like any GlTexture. Each constructor hands the
 * base class a null bitmap, which only records whether the filter is a mipmap mode, then calls
 * setup. Setup creates the framebuffer and texture, clears them and unbinds both. Callers bind the
 * framebuffer to render into it and unbind it afterwards. They then bind the texture to a unit and
 * pass that unit to a sampler uniform through setUniform.
 */
package com.cyvelor.fluidwallpaper.engine;

import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.DebugLog;

public class FrameBufferTexture extends GlTexture {
    /**
     * GL framebuffer name, where 0 means none exists; deleteTexture relies on that to skip
     * freeing.
     */
    private int framebufferId = 0;
    /**
     * Set by setup from the framebuffer status check; an incomplete target is only logged, not
     * rejected.
     */
    boolean framebufferComplete = false;
    /**
     * Size of one texel in texture coordinates, fixed at construction: width 512 gives 1/512 =
     * 0.001953125, and a zero size gives Infinity.
     */
    float texelWidth, texelHeight;

    /**
     * Uses clamp-to-edge wrapping and clears to opaque black (0, 0, 0, 1); format is the internal
     * format and format2 the pixel format given to glTexImage2D.
     */
    public FrameBufferTexture(int width, int height,
                              int format, int format2, int type, int filter) {
        super(null, format, type, filter, GLES20.GL_CLAMP_TO_EDGE);
        texelWidth = 1.0f / width;
        texelHeight = 1.0f / height;
        setup(width, height, format, format2, type,
                filter, new float[] {0.0f, 0.0f, 0.0f, 1.0f},
                GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Same as the first constructor but with the given wrap mode on both axes.
     */
    public FrameBufferTexture(int width, int height,
                              int format, int format2, int type, int filter, int repeat) {
        super(null, format, type, filter, repeat);
        texelWidth = 1.0f / width;
        texelHeight = 1.0f / height;
        setup(width, height, format, format2, type,
                filter, new float[] {0.0f, 0.0f, 0.0f, 1.0f},
                repeat);
    }

    /**
     * clearColors needs at least four entries (r, g, b, a), because setup reads indices 0 to 3.
     */
    public FrameBufferTexture(int width, int height,
                              int format, int format2, int type, int filter,
                              float[] clearColors) {
        super(null, format, type, filter, GLES20.GL_CLAMP_TO_EDGE);
        texelWidth = 1.0f / width;
        texelHeight = 1.0f / height;
        setup(width, height, format, format2, type,
                filter, clearColors, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Takes both a custom clear color and a wrap mode; the other constructors behave as this one
     * with clamp-to-edge and opaque black filled in.
     */
    public FrameBufferTexture(int width, int height,
                              int format, int format2, int type, int filter,
                              float[] clearColors, int repeat) {
        super(null, format, type, filter, repeat);
        texelWidth = 1.0f / width;
        texelHeight = 1.0f / height;
        setup(width, height, format, format2, type,
                filter, clearColors, repeat);
    }

    @Override
    public void setUniform(int location) {
        // Passes the unit recorded by bind; before bind, or after unbind, that unit is -1.
        GLES20.glUniform1i(location, unit);
    }

    @Override
    public int bind(int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        this.unit = unit;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Drawing into the framebuffer only writes level 0, so the lower mip levels are rebuilt on
        // each bind to match what was last drawn.
        if (mipmapped) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
        bound = true;
        return this.unit;
    }

    @Override
    public void deleteTexture() {
        // The color attachment is detached while this framebuffer is bound and before it is
        // deleted; the default framebuffer is bound again afterwards.
        if (framebufferId != 0) {
            int[] fbIds = new int[1];
            fbIds[0] = framebufferId;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, 0, 0);
            GLES20.glDeleteFramebuffers(1, fbIds, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            framebufferId = 0;
        }
        if (textureId != 0) {
            int[] currentTextureId = new int[1];
            currentTextureId[0] = textureId;
            GLES20.glDeleteTextures(1, currentTextureId, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            textureId = 0;
        }
    }

    @Override
    public void unbind() {
        // The guard makes a second unbind do nothing, since unit is already -1 after the first.
        if (unit != -1) {
            GLES20.glActiveTexture(unit + GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            unit = -1;
            bound = false;
        }
    }

    void setup(int width, int height, int format, int format2,
               int type, int filter,
               float[] clearColors, int repeatType) {
        // Frees any framebuffer and texture from an earlier setup; on first construction both ids
        // are 0, so nothing is deleted.
        deleteTexture();
        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        framebufferId = frameBuffers[0];
        // The framebuffer stays bound until the end so that the attach, status check and clear
        // below all act on it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Mipmap modes are not valid magnification filters, so each maps to the filter named by
        // its first word: LINEAR_MIPMAP_NEAREST gives LINEAR, and NEAREST_MIPMAP_LINEAR gives
        // NEAREST.
        if (filter == GLES20.GL_LINEAR_MIPMAP_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        else if (filter == GLES20.GL_NEAREST_MIPMAP_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        else if (filter == GLES20.GL_NEAREST_MIPMAP_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        else if (filter == GLES20.GL_LINEAR_MIPMAP_NEAREST)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        else
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, repeatType);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, repeatType);
        // Null data allocates width by height storage with undefined contents, which the clear
        // further down fills.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0,
                format2, type, null);
        
        // Builds the mip chain once so the texture works with a mipmap min filter before anything
        // is drawn; bind rebuilds it later.
        if (filter == GLES20.GL_LINEAR_MIPMAP_LINEAR
                || filter == GLES20.GL_LINEAR_MIPMAP_NEAREST
                || filter == GLES20.GL_NEAREST_MIPMAP_LINEAR
                || filter == GLES20.GL_NEAREST_MIPMAP_NEAREST) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);

        // The status is checked after attaching; the clear below runs whether or not the
        // framebuffer is complete.
        framebufferComplete = (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
                == GLES20.GL_FRAMEBUFFER_COMPLETE);
        if (!framebufferComplete)
            DebugLog.logError("not support frame buffer!");
        // Clears the attached texture to clearColors because the new framebuffer is still bound;
        // the depth bit does nothing since no depth buffer is attached.
        GLES20.glClearColor(clearColors[0], clearColors[1],
                clearColors[2], clearColors[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Leaves the texture and framebuffer bindings at 0, so later draws go to the default
        // framebuffer until bindFramebuffer is called.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        this.width = width;
        this.height = height;
    }

    /**
     * Routes later draws into the texture; the viewport is not changed here.
     */
    public void bindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }


    public float getTexelWidth() {
        return texelWidth;
    }

    public float getTexelHeight() {
        return texelHeight;
    }

    /**
     * Returns drawing to the default framebuffer, name 0.
     */
    public void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
