/*
 * Runs a fluid simulation whose tuning lives in FluidShader6Settings and whose final frame is
 * shaded by the fsh_fluid_6 program. getControls builds the settings UI from the stored values.
 * onControlChanged writes edits back to that same store and raises the force-resize flag.
 * loadAllSettings later copies the stored values into the inherited settings object. drawFinal
 * binds the compiled program, sets its resolution and input texture, and draws one quad.
 * releaseResources frees the program and the fragment shader that the constructor created.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader6Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fluid simulation drawn through the fsh_fluid_6 shader, configured from FluidShader6Settings.
 */
public class FluidSimEffect2 extends FluidBase {
    /**
     * The shader handle is kept apart from the program so releaseResources can delete it after the
     * program is released.
     */
    protected int fragmentShaderId;
    protected FluidBase.ShaderProgram simProgram;
    Map<String, Integer> uniformLocations;

    /**
     * Compiles the fragment shader, links it with the inherited vertex shader, and caches the
     * uniform locations by name, so drawFinal only does map lookups.
     */
    public FluidSimEffect2() {
        String fshSource = loadShaderSource(R.raw.fsh_fluid_6);
        fragmentShaderId = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER, fshSource, null);
        simProgram = new FluidBase.ShaderProgram(vertexShader, fragmentShaderId);
        uniformLocations = GlUtil.getUniformLocations(simProgram.program);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Titles must match the ones getControls uses exactly, including the upper-case
        // VELOCITY_DISSIPATION. Both resolution sliders are 1-based while the store holds a
        // 0-based index, so a slider value of 3 is saved as index 2.
        if (item.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem control = (ShaderControlsAdapter.IntSliderItem)item;
            int index = control.getValue() - 1;
            FluidShader6Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), index);
        } else if (item.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem control = (ShaderControlsAdapter.IntSliderItem)item;
            int index = control.getValue() - 1;
            FluidShader6Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), index);
        } else if (item.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem control = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidShader6Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), control.getValue());
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem control = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidShader6Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), control.getValue());
        } else if (item.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem control = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidShader6Settings.setPressure(FluidWallpaperApplication.getAppContext(), control.getValue());
        } else if (item.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem control = (ShaderControlsAdapter.IntSliderItem) item;
            FluidShader6Settings.setVorticity(FluidWallpaperApplication.getAppContext(), control.getValue());
        } else if (item.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem control = (ShaderControlsAdapter.FloatSliderItem) item;
            FluidShader6Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), control.getValue());
        } else if (item.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem control = (ShaderControlsAdapter.CheckboxItem) item;
            FluidShader6Settings.setColorful(FluidWallpaperApplication.getAppContext(), control.isChecked());
        } else super.onControlChanged(item);
        // The flag is raised after every change, including ones handled by the base class.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void drawFinal(FrameBufferTexture source, FrameBufferTexture target) {
        simProgram.bind();
        // With a null target, the effect's own width and height stand in for the buffer size.
        int width = target == null ? this.width : target.getWidth();
        int height = target == null ? this.height : target.getHeight();
        GLES20.glUniform2f(uniformLocations.get("iResolution"), width, height);
        // The value bind(0) returns is what the sampler uniform receives, which ties iChannel0 to
        // the source texture.
        GLES20.glUniform1i(uniformLocations.get("iChannel0"), source.bind(0));
        drawQuad(target);
    }

    @Override
    protected void randomizeColor(float[] colorValues) {
        // Hue is random in [0,1), saturation is full and value is half. Every channel is then
        // scaled by 0.15, so a channel of 0.5 ends as 0.075.
        float[] hsv = new float[3];
        hsv[0] = (float)Math.random();
        hsv[1] = 1.0f;
        hsv[2] = 0.5f;
        GlUtil.hsvToRgb(hsv[0], hsv[1], hsv[2], colorValues);
        // dim the interactive splat color
        colorValues[0] *= 0.15;
        colorValues[1] *= 0.15;
        colorValues[2] *= 0.15;
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        // Mirror controls are added to the list ahead of the fluid settings.
        super.addMirrorControls(items);
        // Stored resolution indexes are shown plus one, matching the minus one in
        // onControlChanged, so index 0 appears as 1. Dye spans 1 to 4 and simulation resolution
        // spans 1 to 8.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShader6Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShader6Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader6Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader6Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader6Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader6Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // Splat radius is kept on a 1 to 100 scale, and loadAllSettings divides it by 100.
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader6Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1.0f, 100.0f, true));
        items.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidShader6Settings.isColorful(FluidWallpaperApplication.getAppContext()), true));
        return items;
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // Resolutions are read as sizes derived from the stored indexes, not as the indexes
        // themselves.
        settings.dyeResolution = FluidShader6Settings.getDyeResolutionSize(context);
        settings.simResolution = FluidShader6Settings.getSimResolutionSize(context);
        settings.densityDissipation = FluidShader6Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader6Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader6Settings.getPressure(context);
        settings.curlAmount = FluidShader6Settings.getVorticity(context);
        // A stored radius of 25 becomes 0.25 here.
        settings.splatRadius = FluidShader6Settings.getSplatRadius(context) / 100.0f;

        // Shading, bloom and sunrays are forced off and the background is fixed to black, whatever
        // the stored preferences say.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader6Settings.isColorful(context);
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        // The base class releases first. The program is then nulled so a second call skips it, but
        // glDeleteShader runs on every call.
        super.releaseResources();
        if (simProgram != null) {
            simProgram.release();
            simProgram = null;
        }
        GLES20.glDeleteShader(fragmentShaderId);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Returns the same store the controls write to and loadAllSettings reads from.
        return FluidShader6Settings.getPrefs(FluidWallpaperApplication.getAppContext());
    }

}
