/*
 * Renders a ripple effect in two passes that share one quad. The first pass runs the fsh_vor1
 * program into an offscreen half-float buffer, reading the fluid buffer and a noise texture. The
 * second pass draws that buffer to the full surface. resetTime must run before onInit draws,
 * because it creates the offscreen buffer, sizes it from the stored buffer size and the screen's
 * aspect ratio, and routes the first pass into it. Settings come from RippleShaderPrefs, which
 * both the controls and background image loading use.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.RippleShaderPrefs;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ripple effect: renders the fsh_vor1 shader into an offscreen buffer, then draws that buffer to the screen.
 */
public class RippleEffect3 extends FluidEngine {
    static final String CHANNEL0_NAME = "iChannel0";
    static final String CHANNEL1_NAME = "iChannel1";
    /**
     * This buffer is the target of the ripple pass and the source of the image pass, and it is
     * replaced on each resetTime.
     */
    FrameBufferTexture outputTexture;
    /**
     * These maps are handed to the passes at construction, and onInit updates their entries in
     * place rather than passing new maps.
     */
    protected Map<String, ShaderProgram.UniformValue> pipelineTextures = new ConcurrentHashMap<>();
    protected Map<String, ShaderProgram.UniformValue> imageTextures = new ConcurrentHashMap<>();
    RenderPass imagePass = null;
    RenderPass ripplePass = null;
    GlTexture noiseTexture = GlUtil.loadDefaultAsset("noise_fluid2.webp");

    /**
     * Both passes share one quad. The ripple pass gets the fsh_vor1 program with the pipeline
     * uniforms, and the image pass gets a built-in program with the image uniforms.
     */
    public RippleEffect3() {
        Quad quad = new Quad();
        ShaderProgram shaderProgram = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_vor1);
        ripplePass = new RenderPass(shaderProgram, quad, pipelineTextures, null);
        shaderProgram = new ShaderProgram(false, 2);
        imagePass = new RenderPass(shaderProgram, quad, imageTextures, null);
    }

    private void releaseOutput() {
        if (outputTexture != null) {
            outputTexture.deleteTexture();
            outputTexture = null;
        }
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // The base class sees every item first, and the titles below are handled on top of it. The
        // resize flag is raised for all of them.
        super.onControlChanged(item);
        if (item.getTitle().equals("ripple_size")) {
            ShaderControlsAdapter.IntSliderItem control = (ShaderControlsAdapter.IntSliderItem)item;
            int newValue = control.getValue();
            RippleShaderPrefs.setRippleSize(FluidWallpaperApplication.getAppContext(), newValue);
        } else if (item.getTitle().equals("buffer_size")) {
            ShaderControlsAdapter.IntSliderItem control = (ShaderControlsAdapter.IntSliderItem)item;
            int newValue = control.getValue();
            // The slider is 1-based and the stored index is 0-based, so slider value 4 saves index
            // 3.
            RippleShaderPrefs.setBufferSizeIndex(FluidWallpaperApplication.getAppContext(), newValue - 1);
        } else if (item.getTitle().equals("custom_background_image")) {
            ShaderControlsAdapter.ImageToggleItem control = (ShaderControlsAdapter.ImageToggleItem)item;
            boolean isChecked = control.isChecked();
            WallpaperSettings.setCustomBackgroundImage(RippleShaderPrefs.getPreferences(FluidWallpaperApplication.getAppContext()), isChecked);
        }
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Nothing is drawn until the surface has a size.
        if (width <= 0 || height <= 0) return;
        computeDeltaTime();
        updateTimeUniform();
        // The resolution uniform is the offscreen buffer's size, not the screen's, since the
        // ripple pass renders into that buffer. outputTexture must already exist from resetTime.
        mouseValues[0] = outputTexture.getWidth();
        mouseValues[1] = outputTexture.getHeight();
        setFloatArrayUniform(pipelineTextures, "iResolution", mouseValues);
        setTextureUniform(pipelineTextures, CHANNEL0_NAME, fluidBuffer);
        setTextureUniform(pipelineTextures, CHANNEL1_NAME, noiseTexture);
        setFloatArrayUniform(pipelineTextures, "iTime", timeValues);
        // Draws into outputTexture through the hook set in resetTime.
        ripplePass.draw();
        // The viewport is reset to the full surface because the previous pass ran at buffer size.
        GLES20.glViewport(0, 0, width, height);
        setTextureUniform(imageTextures, "inputImageTexture", outputTexture);
        // With a null hook, the image pass draws to the screen while sampling the ripple result.
        imagePass.setHook(null);
        imagePass.draw();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void resetTime() {
        releaseOutput();
        renderBlurredBackground(width, height);
        int size = RippleShaderPrefs.getBufferSize(FluidWallpaperApplication.getAppContext());
        // Keeps the screen's aspect ratio using integer division, so size 512 on a 1080x2340
        // surface gives 512*2340/1080 = 1109 rows. The local height shadows the field, hence
        // this.height.
        int height = size * this.height / width;
        // Half-float RGBA with linear filtering, so the image pass can stretch the smaller buffer
        // smoothly over the surface.
        outputTexture = new FrameBufferTexture(size, height,
                formats.rgba16f.internalFormat, formats.rgba16f.format,
                formats.type, GLES20.GL_LINEAR);
        ripplePass.setHook(outputTexture);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        int quality = RippleShaderPrefs.getBufferSizeIndex(FluidWallpaperApplication.getAppContext());
        // Only the buffer size and background controls are offered. The stored index is shown plus
        // one over a 1 to 4 range.
        items.add(new ShaderControlsAdapter.IntSliderItem("buffer_size", R.string.fluid_quality, quality + 1, 1, 4, true));
        addBackgroundControls(items);
        return items;
    }

    @Override
    protected void loadBackgroundTexture() {
        // The old texture is freed first, so if preferences are missing, no background texture
        // remains.
        if (backgroundTexture != null) {
            backgroundTexture.deleteTexture();
            backgroundTexture = null;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return;
        // Since hasDefaultImage returns true here, the non-custom path always loads the sample
        // image.
        if (!WallpaperSettings.isCustomBackgroundImage(prefs)) {
            if (hasDefaultImage())
                backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
        } else {
            boolean isPath = WallpaperSettings.isPath(prefs);
            String uri = WallpaperSettings.getBackgroundUri(prefs);
            // An empty URI, or a bitmap that fails to load or is already recycled, falls back to
            // the sample image.
            if (TextUtils.isEmpty(uri)) {
                backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
            } else {
                Bitmap bitmap = GlUtil.loadBitmap(uri, isPath);
                if (bitmap == null || bitmap.isRecycled()) {
                    backgroundTexture = GlUtil.loadDefaultAsset("sample_image_2.webp");
                } else {
                    GLES20.glDisable(GLES20.GL_BLEND);
                    backgroundTexture = new GlTexture(bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
                    // The bitmap is recycled only after the texture has been built from it.
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    public void releaseResources() {
        // The superclass resources are freed first, then the output buffer, the noise texture and
        // both passes. Each field is nulled so a second call does nothing more here.
        super.releaseResources();
        releaseOutput();
        if (noiseTexture != null) {
            noiseTexture.deleteTexture();
            noiseTexture = null;
        }
        if (imagePass != null) {
            imagePass.destroy();
            imagePass = null;
        }
        if (ripplePass != null) {
            ripplePass.destroy();
            ripplePass = null;
        }
    }

    @Override
    protected boolean isSupported() {
        return true;
    }
    @Override
    protected boolean hasDefaultImage() { return true; }

    @Override
    public SharedPreferences getPreferences() {
        return RippleShaderPrefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }


    /**
     * Touch handling is left wholly to the engine, and these overrides forward the events
     * unchanged.
     */
    @Override
    public void onTouchDown(float x, float y, int id) {
        super.onTouchDown(x, y, id);
    }

    @Override
    public void onTouchMove(float x, float y, int id) {
        super.onTouchMove(x, y, id);
    }

}
