/*
 * Runs a color fluid simulation and passes its dye through an extra display shader into a separate
 * offscreen texture, which is then composited over a background. Its settings live in a dedicated
 * preference store. getControls builds control items from the stored values, onControlChanged
 * writes edits back and raises a force-resize flag, and loadAllSettings copies the stored values
 * into the shared settings object. createSimulationTextures sizes fluidTexture to the dye
 * resolution, and drawFrame fills it from dye.front before the final draw. releaseTextures and
 * releaseResources free the extra texture, both programs and both shaders.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader12ScPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FluidEffect5 extends ColorFluidEffect {
    public FluidEffect5() {
        super();

        // Field initializers run after super() and before this body, so displayShader is already
        // compiled when displayProgram is built two lines below. vertexShader comes from the
        // superclass.
        fluidShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_10), null);
        fluidProgram = new FluidBase.ShaderProgram(vertexShader, fluidShader);
        displayProgram = new FluidBase.ShaderProgram(vertexShader, displayShader);
        // Maps uniform names to locations in fluidProgram only. displayProgram uses its own
        // uniforms map in drawFrame.
        uniformLocations = GlUtil.getUniformLocations(fluidProgram.program);
    }

    @Override
    public SharedPreferences getPreferences() {
        return FluidShader12ScPrefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    /**
     * Compiled as a field initializer, before the constructor body runs. releaseResources deletes
     * it together with fluidShader.
     */
    protected int displayShader = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
            loadShaderSource(R.raw.fsh_fluid_12_1), null);

    /**
     * Read from preferences in loadAllSettings and sent to the display shader as "tileSize". Its
     * slider range is 1 to 10.
     */
    float tileSize;

    protected int fluidShader;
    protected FluidBase.ShaderProgram fluidProgram;
    protected FluidBase.ShaderProgram displayProgram;
    Map<String, Integer> uniformLocations;

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
        // The resolution sliders are 1-based while the stored index is 0-based. A slider value of
        // 3 stores index 2, and getControls adds the 1 back when it shows the control.
        if(control.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem intSlider = (ShaderControlsAdapter.IntSliderItem) control;
            FluidShader12ScPrefs.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), intSlider.getValue() - 1);
        } else if(control.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem intSlider = (ShaderControlsAdapter.IntSliderItem) control;
            FluidShader12ScPrefs.setSimResolutionIndex(FluidWallpaperApplication.getAppContext(), intSlider.getValue() - 1);
        } else if(control.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader12ScPrefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(), floatSlider.getValue());
        } else if(control.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader12ScPrefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), floatSlider.getValue());
        } else if(control.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader12ScPrefs.setPressure(FluidWallpaperApplication.getAppContext(), floatSlider.getValue());
        } else if(control.getTitle().equals("vorticity")) {
            // Unlike the resolution sliders, vorticity is stored exactly as the slider reports it,
            // with no offset.
            ShaderControlsAdapter.IntSliderItem intSlider = (ShaderControlsAdapter.IntSliderItem) control;
            FluidShader12ScPrefs.setVorticity(FluidWallpaperApplication.getAppContext(), intSlider.getValue());
        } else if(control.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader12ScPrefs.setSplatRadius(FluidWallpaperApplication.getAppContext(), floatSlider.getValue());
        } else if(control.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem checkbox = (ShaderControlsAdapter.CheckboxItem) control;
            FluidShader12ScPrefs.setColorful(FluidWallpaperApplication.getAppContext(), checkbox.isChecked());
        }else if(control.getTitle().equals("tile_size")) {
            ShaderControlsAdapter.FloatSliderItem floatSlider = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader12ScPrefs.setTileSize(FluidWallpaperApplication.getAppContext(), floatSlider.getValue());

        } else {
            // Any title not matched above, such as "fluid_color" or the mirror controls, is
            // handled by the parent class.
            super.onControlChanged(control);
        }
        // Set after every change, including the ones handed to the parent, so any edit raises the
        // force-resize flag.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    FrameBufferTexture fluidTexture;

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // The null check and the reset make a second call, or a call before the texture was
        // created, do nothing instead of deleting the texture twice.
        if(fluidTexture != null) {
            fluidTexture.deleteTexture();
            fluidTexture = null;
        }
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        final int type = formats.type;
        // fluidTexture takes the dye resolution, not the screen size. drawFrame later passes these
        // same dimensions as iResolution.
        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        int width = dyeSize[0];
        int height = dyeSize[1];
        final GlUtil.Size rgba = formats.rgba16f;
        // Linear filtering is used only when formats.ready is true; otherwise the texture falls
        // back to nearest-neighbour sampling.
        int filtering = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        fluidTexture = new FrameBufferTexture(width, height, rgba.internalFormat, rgba.format, type, filtering, new float[] { 0, 0, 0, 0 });
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        // Controls appear in this order: fluid color, mirror controls, tile size, then the
        // simulation sliders.
        controls.add(new ShaderControlsAdapter.ColorItem("fluid_color", R.string.fluid_color, WallpaperSettings.getFluidColor(getPreferences())));
        super.addMirrorControls(controls);

        controls.add(new ShaderControlsAdapter.FloatSliderItem("tile_size", R.string.tile_size,
                FluidShader12ScPrefs.getTileSize(FluidWallpaperApplication.getAppContext()), 1f, 10f, true));


        // Dye quality offers slider values 1 to 4, so the stored index runs from 0 to 3.
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality,
                FluidShader12ScPrefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1,
                1, 4, true));

        // Simulation resolution offers slider values 1 to 8, so the stored index runs from 0 to 7.
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution,
                FluidShader12ScPrefs.getSimResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1,
                1, 8, true));

        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion,
                FluidShader12ScPrefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()),
                0f, 4f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion,
                FluidShader12ScPrefs.getVelocityDissipation(FluidWallpaperApplication.getAppContext()),
                0f, 4f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure,
                FluidShader12ScPrefs.getPressure(FluidWallpaperApplication.getAppContext()),
                0f, 1f, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity,
                FluidShader12ScPrefs.getVorticity(FluidWallpaperApplication.getAppContext()),
                0, 50, true));

        // The 1 to 100 slider is divided by 100 in loadAllSettings, so a value of 25 becomes a
        // splat radius of 0.25.
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius,
                FluidShader12ScPrefs.getSplatRadius(FluidWallpaperApplication.getAppContext()),
                1f, 100f, true));

        return controls;
    }

    @Override
    protected void drawFrame(FrameBufferTexture target) {
        // Refreshes frameCounter and timeValues, which the uniforms below read.
        updateTimeUniform();

        displayProgram.bind();
        int width = fluidTexture.getWidth();
        int height = fluidTexture.getHeight();
        // Binds the current dye texture to unit 0 and passes the unit that bind returns as the
        // shader's iChannel0 sampler.
        GLES20.glUniform1i(displayProgram.uniforms.get("iChannel0"), dye.front.bind(0));
        GLES20.glUniform1i(displayProgram.uniforms.get("iFrame"), frameCounter[0]);
        GLES20.glUniform1f(displayProgram.uniforms.get("iTime"), timeValues[0]);
        GLES20.glUniform2f(displayProgram.uniforms.get("iResolution"), width, height);
        GLES20.glUniform1f(displayProgram.uniforms.get("tileSize"), tileSize);
        // The display pass renders into fluidTexture, not into target. drawFinal composites it
        // afterwards.
        drawQuad(fluidTexture);

        // Uses premultiplied-alpha blending when drawing to the screen (a null target) or when the
        // background is opaque. For a transparent background drawn to an offscreen target,
        // blending is turned off so the background pass overwrites the target directly.
        if(target == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // With no fluidBuffer, the target is filled with the background color, which
        // loadAllSettings always sets to black. Otherwise, fluidBuffer is copied in through
        // copyProgram.
        if(fluidBuffer == null) {
            drawColor(target, normalizeColor(settings.backgroundColor));
        } else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), fluidBuffer.bind(0));
            drawQuad(target);
        }
        drawFinal(fluidTexture, target);
    }

    @Override
    protected void loadAllSettings() {
        Context appContext = FluidWallpaperApplication.getAppContext();

        // Overrides the base settings. Shading, bloom and sunrays are always off and the
        // background is always black, whatever any stored value says. Only the values read from
        // FluidShader12ScPrefs vary.
        settings.dyeResolution = FluidShader12ScPrefs.getDyeResolution(appContext);
        settings.simResolution = FluidShader12ScPrefs.getSimResolution(appContext);

        settings.densityDissipation = FluidShader12ScPrefs.getDensityDissipation(appContext);
        settings.velocityDissipation = FluidShader12ScPrefs.getVelocityDissipation(appContext);

        settings.pressureAmount = FluidShader12ScPrefs.getPressure(appContext);
        settings.curlAmount = FluidShader12ScPrefs.getVorticity(appContext);

        // Converts the 1 to 100 slider scale into a fraction. For example, a stored 50 becomes
        // 0.5.
        settings.splatRadius = FluidShader12ScPrefs.getSplatRadius(appContext)/100f;

        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader12ScPrefs.isColorful(appContext);
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;

        settings.sunraysEnabled = false;

        tileSize = FluidShader12ScPrefs.getTileSize(appContext);

    }

    @Override
    public void releaseResources() {
        // Base resources are released first. Each program is nulled after release so a repeated
        // call skips it.
        super.releaseResources();
        if(fluidProgram != null) {
            fluidProgram.release();
            fluidProgram = null;
        }
        if(displayProgram != null) {
            displayProgram.release();
            displayProgram = null;
        }

        // The two shaders are deleted without a check, after both programs that use them have been
        // released.
        GLES20.glDeleteShader(fluidShader);
        GLES20.glDeleteShader(displayShader);
    }
}
