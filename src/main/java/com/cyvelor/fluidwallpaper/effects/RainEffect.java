/*
 * Renders a raindrop effect in two GPU passes over an offscreen texture. resetTime rebuilds
 * everything: it frees old resources and sizes the drop texture from the RaindropPrefs quality at
 * the screen's aspect ratio. It then loads the rain amount and drop size and creates two passes: a
 * rain pass that samples fluidBuffer into that texture, and a display pass that draws the texture
 * to the screen. Each onInit call updates the time and resolution uniforms, then runs the rain
 * pass followed by the display pass. Control edits are saved to RaindropPrefs.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.RaindropPrefs;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.Quad;
import com.cyvelor.fluidwallpaper.engine.RenderPass;
import com.cyvelor.fluidwallpaper.engine.ShaderProgram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RainEffect extends FluidEngine {
    /**
     * Sampler name under which fluidBuffer is put into simInputs.
     */
    final static String channelKey = "iChannel0";

    FrameBufferTexture dyeTarget;

    RenderPass rainProgram = null;

    /**
     * Single-element arrays so the values can go through setFloatArrayUniform; they are filled in
     * resetTime.
     */
    float[] rainAmount = new float[1];
    float[] zoomValue = new float[1];

    /**
     * Uniform inputs for the rain pass, keyed by uniform name.
     */
    protected Map<String, ShaderProgram.UniformValue> simInputs = new ConcurrentHashMap<>();

    /**
     * Inputs for the display pass; only inputImageTexture is set, in onInit.
     */
    protected Map<String, ShaderProgram.UniformValue> displayInputs = new HashMap<>();
    RenderPass displayProgram = null;

    @Override
    protected boolean isSupported() {
        return true;
    }

    @Override
    protected boolean hasDefaultImage() {
        return true;
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem controlItem) {
        if (controlItem.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem il = (ShaderControlsAdapter.IntSliderItem)controlItem;
            // Slider values 1 to 4 are saved as index 0 to 3.
            int value = il.getValue();
            value = value - 1; // Index starts at 0
            RaindropPrefs.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), value);
        } else if (controlItem.getTitle().equals("rain_quantity")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            RaindropPrefs.setRainQuantity(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("rain_size")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            RaindropPrefs.setRainSize(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else {
            // Other titles, including the background controls, go to the base class; no
            // force-resize flag is set here.
            super.onControlChanged(controlItem);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Returns before any pass is touched when the surface has no size.
        if (width <= 0 || height <= 0)
            return;

        computeDeltaTime();
        updateTimeUniform();

        // mouseValues is reused as a two-float scratch array to pass the drop texture's size, not
        // the screen's, as iResolution.
        mouseValues[0] = dyeTarget.getWidth();
        mouseValues[1] = dyeTarget.getHeight();
        setFloatArrayUniform(simInputs, "iResolution", mouseValues);
        setFloatArrayUniform(simInputs, "iTime", timeValues);
        setFloatArrayUniform(simInputs, "zoom", zoomValue);
        setFloatArrayUniform(simInputs, "rainAmount", rainAmount);
        // The rain pass writes into dyeTarget; it must run before the display pass, which samples
        // that texture.
        rainProgram.setHook(dyeTarget);
        rainProgram.draw();

        // Restores a full-screen viewport before drawing to the screen, since dyeTarget has a
        // different size.
        GLES20.glViewport(0, 0, width, height);
        // A null hook sends the display pass to the screen.
        displayProgram.setHook(null);
        setTextureUniform(displayInputs, "inputImageTexture", dyeTarget);
        displayProgram.draw();
    }

    @Override
    public void resetTime() {
        super.resetTime();
        // The passes and the drop texture are freed and rebuilt, so the settings read below take
        // effect on each reset.
        releaseResources();
        renderBlurredBackground(width, height);

        GLES20.glViewport(0, 0, width, height);

        int dyeWidth = (int) RaindropPrefs.getDyeResolution(FluidWallpaperApplication.getAppContext());
        // keep the screen's aspect ratio for the drop texture
        int dyeHeight = height * dyeWidth / width;
        // With width 1080, height 2340 and dyeWidth 512, dyeHeight is 2340 * 512 / 1080 = 1109
        // after integer truncation; multiplying before dividing keeps the fraction from being lost
        // early.
        dyeTarget = new FrameBufferTexture(
                dyeWidth,
                dyeHeight,
                formats.rgba16f.internalFormat, formats.rgba16f.format, formats.type,
                GLES20.GL_LINEAR);

        // One quad is shared by both passes.
        Quad quad = new Quad();

        rainAmount[0] = RaindropPrefs.getRainQuantity(FluidWallpaperApplication.getAppContext());
        zoomValue[0] = RaindropPrefs.getRainSize(FluidWallpaperApplication.getAppContext());
        // Puts the inherited fluidBuffer in under iChannel0 as the rain shader's input texture.
        simInputs.put(channelKey, new ShaderProgram.UniformValue(fluidBuffer, null, null));
        ShaderProgram rain = new ShaderProgram(FluidWallpaperApplication.getAppContext(), R.raw.fsh_rain_drop);
        rainProgram = new RenderPass(rain, quad, simInputs, dyeTarget);

        ShaderProgram display = new ShaderProgram(false, 2);
        // A null output target means this pass draws to the screen.
        displayProgram = new RenderPass(display, quad, displayInputs, null);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        // The stored zero-based quality index is shown one-based; onControlChanged subtracts one.
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, RaindropPrefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        // Rain heaviness ranges from 0.1 to 1 and drop size from 0.2 to 10; both are read in
        // resetTime.
        controls.add(new ShaderControlsAdapter.FloatSliderItem("rain_quantity", R.string.rain_heaviness, RaindropPrefs.getRainQuantity(FluidWallpaperApplication.getAppContext()), 0.1f, 1.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("rain_size", R.string.rain_drop_size, RaindropPrefs.getRainSize(FluidWallpaperApplication.getAppContext()), 0.2f, 10.0f, true));

        super.addBackgroundControls(controls);

        return controls;
    }

    @Override
    public void releaseResources() {
        // Each GL object is deleted only if present and then nulled, so a second call skips it;
        // resetTime calls this before rebuilding.
        super.releaseResources();

        if (dyeTarget != null) {
            dyeTarget.deleteTexture();
            dyeTarget = null;
        }

        if (displayProgram != null) {
            displayProgram.destroy();
            displayProgram = null;
        }

        if (rainProgram != null) {
            rainProgram.destroy();
            rainProgram = null;
        }
    }

    @Override
    public SharedPreferences getPreferences() {
        return RaindropPrefs.getPrefs(FluidWallpaperApplication.getAppContext());
    }
}
