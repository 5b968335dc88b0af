/*
 * A fluid effect that keeps its parameters in ShaderSettingsSc and tints every splat with one
 * user-chosen color instead of a random hue. getControls lists a color picker followed by the
 * mirror and fluid controls. onControlChanged saves slider edits to ShaderSettingsSc under the
 * same titles and raises the force-resize flag. loadAllSettings reads the values back into the
 * inherited settings with colorful mode off. The constructor compiles and links its own fragment
 * shader for drawFinal, and releaseResources frees it after the superclass cleanup.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.ShaderSettingsSc;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FluidColorEffect extends ColorFluidEffect {
    /**
     * Program, shader handle and uniform map declared in this class and used by its drawFinal and
     * releaseResources.
     */
    protected FluidBase.ShaderProgram program;
    protected int shaderId;

    Map<String, Integer> uniforms;

    public FluidColorEffect() {
        String fragmentSource = loadShaderSource(R.raw.fsh_fluid_3);
        shaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource, null);

        program = new FluidBase.ShaderProgram(vertexShader, shaderId);
        // Locations are collected once at construction; drawFinal only reads this map.
        uniforms = GlUtil.getUniformLocations(program.program);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem controlItem) {
        // Each title is cast to the item type built for it in getControls; the fluid_color item
        // has no branch here and goes to super.
        if (controlItem.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem il = (ShaderControlsAdapter.IntSliderItem)controlItem;
            // Slider values are one-based and stored as zero-based indices: the dye slider's 1 to
            // 4 becomes 0 to 3.
            int value = il.getValue();
            value = value - 1; // Index starts at 0
            ShaderSettingsSc.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), value);
        } else if (controlItem.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem il = (ShaderControlsAdapter.IntSliderItem)controlItem;
            // The simulation slider's 1 to 8 becomes index 0 to 7.
            int value = il.getValue();
            value = value - 1; // Index starts at 0
            ShaderSettingsSc.setSimResolutionIndex(FluidWallpaperApplication.getAppContext(), value);
        } else if (controlItem.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            ShaderSettingsSc.setDensityDissipation(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            ShaderSettingsSc.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            ShaderSettingsSc.setPressure(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem il = (ShaderControlsAdapter.IntSliderItem)controlItem;
            ShaderSettingsSc.setVorticity(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            ShaderSettingsSc.setSplatRadius(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else {
            super.onControlChanged(controlItem);
        }
        // Set after every edit, including the ones handed to super.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void drawFinal(FrameBufferTexture source, FrameBufferTexture target) {
        program.bind();

        // A null target means the screen, sized by width and height.
        int rtWidth = target == null ? width : target.getWidth();
        int rtHeight = target == null ? height : target.getHeight();

        GLES20.glUniform2f(uniforms.get("iResolution"), rtWidth, rtHeight);

        // The source texture is bound to unit 0, and that unit number is what the iChannel0
        // sampler receives.
        GLES20.glUniform1i(uniforms.get("iChannel0"), source.bind(0));

        drawQuad(target);
    }

    @Override
    protected void randomizeColor(float[] rgb) {
        // Reads the stored fluid color on each call, so a newly picked color applies to any later
        // call without a rebuild.
        int color = WallpaperSettings.getFluidColor(getPreferences());
        // The shift happens before the mask, so each 8-bit channel is taken out, scaled to 0..1,
        // then cut to a tenth: 0xFF8000 gives 0.1, about 0.050, and 0.
        rgb[0] = (color >> 16 & 0xff) / 255.0f * 0.1f;
        rgb[1] = (color >> 8 & 0xff) / 255.0f * 0.1f;
        rgb[2] = (color & 0xff) / 255.0f * 0.1f;
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        // The color picker comes first and reads the same preference store that randomizeColor
        // uses.
        controls.add(new ShaderControlsAdapter.ColorItem("fluid_color", R.string.fluid_color, WallpaperSettings.getFluidColor(getPreferences())));

        super.addMirrorControls(controls);

        // Indices are shown one-based, the inverse of the minus-one in onControlChanged.
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, ShaderSettingsSc.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, ShaderSettingsSc.getSimResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, ShaderSettingsSc.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, ShaderSettingsSc.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, ShaderSettingsSc.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, ShaderSettingsSc.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // Edited on a 1 to 100 scale; loadAllSettings divides by 100.
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, ShaderSettingsSc.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1.0f, 100.0f, true));

        return controls;
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = ShaderSettingsSc.getDyeResolution(context);
        settings.simResolution = ShaderSettingsSc.getSimResolution(context);

        settings.densityDissipation = ShaderSettingsSc.getDensityDissipation(context);
        settings.velocityDissipation = ShaderSettingsSc.getVelocityDissipation(context);
        settings.pressureAmount = ShaderSettingsSc.getPressure(context);
        settings.curlAmount = ShaderSettingsSc.getVorticity(context);
        // A stored 50 becomes a radius of 0.5.
        settings.splatRadius = ShaderSettingsSc.getSplatRadius(context) / 100.0f;
        settings.shadingEnabled = false;
        // Colorful mode stays off and there is no checkbox for it here; splats take the fixed
        // color from randomizeColor.
        settings.colorfulEnabled = false;

        // The background is black and bloom and sunrays are off, whatever is stored.
        settings.backgroundColor = new int[] {0,0,0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        // Superclass resources are released first; the null check and reset let a second call skip
        // the program release.
        super.releaseResources();
        if (program != null) {
            program.release();
            program = null;
        }

        // Deleted on every call, whatever the state of the program.
        GLES20.glDeleteShader(shaderId);
    }

    @Override
    public SharedPreferences getPreferences() {
        // The ShaderSettingsSc store, which also holds the fluid color read through
        // WallpaperSettings.
        return ShaderSettingsSc.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
