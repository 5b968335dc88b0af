/*
 * Runs a fluid-simulation wallpaper effect on top of FluidEffect11, with an extra display pass.
 * Each frame draws the dye texture through a display shader into an offscreen renderTarget sized
 * from the dye resolution. It then composites that target onto the destination, over either a
 * solid background or fluidBuffer. Settings are read from FluidShader11Prefs in loadAllSettings,
 * offered as controls by getControls, and written back by onControlChanged. renderTarget is built
 * in createSimulationTextures and freed in releaseTextures, while both programs live from
 * construction until releaseResources.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader11Prefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.CheckboxItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.ControlItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.FloatSliderItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.IntSliderItem;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FluidSimEffect extends FluidEffect11 {
    protected FluidEffect11.ShaderProgram fluidProgram;
    protected FluidEffect11.ShaderProgram displayProgram;

    protected int fluidShaderId;
    protected int displayShaderId;

    FrameBufferTexture renderTarget;
    Map<String, Integer> uniformLocations;

    /**
     * Read from preferences in loadAllSettings and passed as the tileSize uniform in drawFrame.
     */
    float tileSize;

    public FluidSimEffect()
    {
        // vertexShader is a superclass field, so it is already set up when this constructor body
        // runs and both fragment shaders can link against it.
        displayShaderId = FluidEffect11.compileShader(GLES20.GL_FRAGMENT_SHADER,loadShaderSource(R.raw.fsh_fluid_11_1),null);
        fluidShaderId = FluidEffect11.compileShader(GLES20.GL_FRAGMENT_SHADER,loadShaderSource(R.raw.fsh_fluid_10),null);
        fluidProgram = new FluidEffect11.ShaderProgram(vertexShader, fluidShaderId);
        displayProgram = new FluidEffect11.ShaderProgram(vertexShader, displayShaderId);
        // Uniform locations are cached from fluidProgram only; displayProgram's uniforms are
        // looked up through its own uniforms map in drawFrame.
        uniformLocations = GlUtil.getUniformLocations(fluidProgram.program);
    }

    @Override
    public void onControlChanged(ControlItem control)
    {
        // Titles must match the ids given in getControls exactly, including the upper-case
        // VELOCITY_DISSIPATION; any other title falls through to the superclass.
        if (control.getTitle().equals("dye_resolution")) {
            int value = ((IntSliderItem) control).getValue();
            // Sliders are 1-based and stored indices 0-based, so a slider value of 3 saves index
            // 2; getControls adds the 1 back.
            FluidShader11Prefs.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), value-1);
        } else
        if (control.getTitle().equals("sim_resolution")) {
            int value = ((IntSliderItem) control).getValue();
            FluidShader11Prefs.setSimResolutionIndex(FluidWallpaperApplication.getAppContext(), value-1);
        } else
        if (control.getTitle().equals("density_dissipation")) {
            float value = ((FloatSliderItem) control).getValue();
            FluidShader11Prefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("VELOCITY_DISSIPATION")) {
            float value = ((FloatSliderItem) control).getValue();
            FluidShader11Prefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("pressure")) {
            float value = ((FloatSliderItem) control).getValue();
            FluidShader11Prefs.setPressure(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("vorticity")) {
            int value = ((IntSliderItem) control).getValue();
            FluidShader11Prefs.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("splat_radius")) {
            float value = ((FloatSliderItem) control).getValue();
            FluidShader11Prefs.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("colorful")) {
            boolean value = ((CheckboxItem) control).isChecked();
            FluidShader11Prefs.setColorful(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("tile_size")) {
            float value = ((FloatSliderItem) control).getValue();
            FluidShader11Prefs.setTileSize(FluidWallpaperApplication.getAppContext(), value);
        } else
            super.onControlChanged(control);
        // Set after every change, including ones handled by the superclass, so the next resize
        // rebuilds state from the new preferences.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(),true);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // The null check and reset make repeated releases harmless and let
        // createSimulationTextures build a fresh target.
        if (renderTarget != null) {
            renderTarget.deleteTexture();
            renderTarget = null;
        }
    }

    @Override
    protected void randomizeColor(float[] color)
    {
        float hue = (float)Math.random();
        // Random hue at full saturation and half value, then every channel is cut to 15%, keeping
        // splat colors dim.
        GlUtil.hsvToRgb(hue, 1.0f, 0.5f, color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        // The display target follows the dye resolution, not the simulation resolution.
        var resolution = computeTextureSize(settings.dyeResolution);

        GlUtil.Size rgba16f = formats.rgba16f;
        int type = formats.type;
        // Linear filtering is used only when formats reports ready; otherwise nearest sampling is
        // the fallback.
        int filtering = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        renderTarget = new FrameBufferTexture(resolution[0], resolution[1],
                rgba16f.internalFormat, rgba16f.format, type, filtering,
                new float[]{0, 0, 0, 0});

    }

    @Override
    public List<ControlItem> getControls()
    {
        List<ControlItem> list = new ArrayList<>();
        // Each control starts from its stored preference, with the minimum, maximum and a trailing
        // flag as the last arguments.
        list.add(new FloatSliderItem("tile_size", R.string.tile_size, FluidShader11Prefs.getTileSize(FluidWallpaperApplication.getAppContext()),1.0f, 10f, true));
        list.add(new IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShader11Prefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext())+1,1, 4, true));
        list.add(new IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShader11Prefs.getSimResolutionIndex(FluidWallpaperApplication.getAppContext())+1, 1, 8, true));
        list.add(new FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader11Prefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()),0.0f, 4f, true));
        list.add(new FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader11Prefs.getVelocityDissipation(FluidWallpaperApplication.getAppContext()),0.0f, 4f, true));
        list.add(new FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader11Prefs.getPressure(FluidWallpaperApplication.getAppContext()),0.0f, 1f, true));
        list.add(new IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader11Prefs.getVorticity(FluidWallpaperApplication.getAppContext()),0, 50, true));
        list.add(new FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader11Prefs.getSplatRadius(FluidWallpaperApplication.getAppContext()),1.0f, 100f, true));
        list.add(new CheckboxItem("colorful", R.string.fluid_colorful, FluidShader11Prefs.isColorful(FluidWallpaperApplication.getAppContext()), true));
        return list;
    }

    @Override
    protected void drawFrame(FrameBufferTexture dest)
    {
        updateTimeUniform();

        // First pass: render the dye through the display shader into renderTarget.
        displayProgram.bind();

        var width = renderTarget.getWidth();
        var height = renderTarget.getHeight();

        // dye.front is bound to a texture unit and the unit index returned by bind is passed as
        // the sampler value.
        GLES20.glUniform1i(displayProgram.uniforms.get("iChannel0"), dye.front.bind(0));
        // iResolution is the renderTarget size, matching the surface being drawn into rather than
        // dest.
        GLES20.glUniform2f(displayProgram.uniforms.get("iResolution"), width, height);
        GLES20.glUniform1f(displayProgram.uniforms.get("tileSize"), tileSize);
        drawQuad(renderTarget);

        // With no dest or an opaque background, premultiplied-alpha blending is enabled; with a
        // transparent background on a real dest, blending is off so the background pass
        // overwrites.
        if(dest == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Without a fluidBuffer the background is a flat color, which loadAllSettings always sets
        // to black.
        if(fluidBuffer == null) {
            drawColor(dest, normalizeColor(settings.backgroundColor));
        }
        else
        {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), fluidBuffer.bind(0));
            drawQuad(dest);
        }
        // Final pass composites the rendered dye over whatever was just drawn into dest.
        drawFinal(renderTarget, dest);
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();

        settings.dyeResolution = FluidShader11Prefs.getDyeResolution(context);
        settings.simResolution = FluidShader11Prefs.getSimResolution(context);
        settings.densityDissipation = FluidShader11Prefs.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader11Prefs.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader11Prefs.getPressure(context);
        settings.curlAmount = FluidShader11Prefs.getVorticity(context);
        // Stored radius is on the slider's 1 to 100 scale, so 25 becomes 0.25 here.
        settings.splatRadius = FluidShader11Prefs.getSplatRadius(context) / 100.0f;
        // Shading, bloom and sunrays are forced off whatever the preferences hold.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader11Prefs.isColorful(context);
        settings.backgroundColor = new int[]{0, 0, 0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;

        tileSize = FluidShader11Prefs.getTileSize(context);
    }

    @Override
    public void releaseResources()
    {
        // Superclass resources go first; each program is released once and nulled, and both shader
        // objects are then deleted by id.
        super.releaseResources();
        if (fluidProgram != null) {
            fluidProgram.release();
            fluidProgram = null;
        }
        if (displayProgram != null) {
            displayProgram.release();
            displayProgram = null;
        }
        GLES20.glDeleteShader(fluidShaderId);
        GLES20.glDeleteShader(displayShaderId);
    }

    @Override
    public SharedPreferences getPreferences()
    {
        // Gives the base class the same preference store that this effect's getters and setters
        // use.
        return FluidShader11Prefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
