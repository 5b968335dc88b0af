/*
 * Holds one GL 2D texture id together with its size, the texture unit it is bound to, and whether
 * its filter is a mipmap mode. A non-null, unrecycled bitmap is uploaded at construction;
 * otherwise the id stays 0 and a subclass creates the texture itself. bind records the unit so
 * that setUniform can point a sampler uniform at it, and unbind and deleteTexture reset that
 * state.
 */
package com.cyvelor.fluidwallpaper.engine;

import android.graphics.Bitmap;
import android.opengl.GLES20;

public class GlTexture {

    public GlTexture(Bitmap bitmap, int format, int type, int filter, int repeatType) {
        // mipmapped is set before the bitmap check, so subclasses that pass null still get it.
        if (filter == GLES20.GL_LINEAR_MIPMAP_LINEAR
                || filter == GLES20.GL_LINEAR_MIPMAP_NEAREST
                || filter == GLES20.GL_NEAREST_MIPMAP_LINEAR
                || filter == GLES20.GL_NEAREST_MIPMAP_NEAREST)
            mipmapped = true;
        if (bitmap != null && !bitmap.isRecycled()) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();

            upload(bitmap, format, type, filter, repeatType);
        }
    }

    public int bind(int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        this.unit = unit;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        bound = true;
        return this.unit;
    }

    /**
     * Deletes any earlier texture first so a repeated upload replaces the old id; the new texture
     * is left unbound.
     */
    void upload(Bitmap bitmap, int format, int type, int filter, int repeatType) {
        deleteTexture();
        textureId = TextureUtils.loadTextureFromBitmap(bitmap, format, type, filter, repeatType);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void deleteTexture() {
        if (textureId != 0) {
            int[] currentTextureId = new int[1];
            currentTextureId[0] = textureId;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glDeleteTextures(1, currentTextureId, 0);
            textureId = 0;
        }
    }

    public void unbind() {
        GLES20.glActiveTexture(unit + GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        unit = -1;
        bound = false;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setUniform(int location) {
        GLES20.glUniform1i(location, unit);
    }

    protected boolean bound = false;
    protected int textureId = 0;
    /**
     * Unit from the last bind, or -1 when not bound; setUniform passes it as is.
     */
    protected int unit = -1;

    protected int width = 0;
    protected int height = 0;
    protected boolean mipmapped = false;
}
