/*
 * Keeps the fluid simulation inherited from FluidEffect11 but draws the final image with its own
 * fragment shader, and keeps its tuning in the FluidShader5Settings preference set. getControls
 * builds slider and checkbox items from the stored values. onControlChanged writes edits back and
 * raises the force-resize flag. loadAllSettings copies the stored values into the shared settings
 * object that the simulation reads. The constructor compiles and links the shader;
 * releaseResources frees the program and shader after the base class has released its own
 * resources.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader5Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColorfulFluidEffect2 extends FluidEffect11 {
    /**
     * Links the inherited vertexShader with the fragment shader built in the constructor; it is
     * set to null once released.
     */
    protected FluidEffect11.ShaderProgram dyeProgram;

    protected int dyeShader;

    /**
     * Filled once at construction from the linked program, so drawFinal looks locations up by
     * name; a name absent from the map would unbox null and throw.
     */
    Map<String, Integer> uniformLocations;

    /**
     * Runs after the superclass constructor, which must already have set vertexShader; the GL
     * calls here need a current GL context on the calling thread.
     */
    public ColorfulFluidEffect2() {
        String shaderSource = loadShaderSource(R.raw.fsh_fluid_5);
        dyeShader = compileShader(GLES20.GL_FRAGMENT_SHADER, shaderSource, null);
        dyeProgram = new FluidEffect11.ShaderProgram(vertexShader, dyeShader);
        uniformLocations = GlUtil.getUniformLocations(dyeProgram.program);
    }

    @Override
    public SharedPreferences getPreferences() {
        return FluidShader5Settings.getPrefs(FluidWallpaperApplication.getAppContext());
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Resolution sliders are shown 1-based and stored 0-based, mirroring the +1 in
        // getControls; a slider value of 3 is stored as 2.
        if (item.getTitle().equals("dye_resolution")) {
            int intVal = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidShader5Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), intVal);
        } else if (item.getTitle().equals("sim_resolution")) {
            int intVal = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidShader5Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), intVal);
        } else if (item.getTitle().equals("density_dissipation")) {
            float floatVal = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader5Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), floatVal);
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            float floatVal = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader5Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), floatVal);
        } else if (item.getTitle().equals("pressure")) {
            float floatVal = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader5Settings.setPressure(FluidWallpaperApplication.getAppContext(), floatVal);
        } else if (item.getTitle().equals("vorticity")) {
            // Vorticity has no offset, so the slider value is stored unchanged.
            int intVal = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader5Settings.setVorticity(FluidWallpaperApplication.getAppContext(), intVal);
        } else if (item.getTitle().equals("splat_radius")) {
            float floatVal = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader5Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), floatVal);
        } else if (item.getTitle().equals("colorful")) {
            boolean boolVal = ((ShaderControlsAdapter.CheckboxItem) item).isChecked();
            FluidShader5Settings.setColorful(FluidWallpaperApplication.getAppContext(), boolVal);
        } else {
            super.onControlChanged(item);
        }
        // Set after every change, including those passed to the base class.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void drawFinal(com.cyvelor.fluidwallpaper.engine.FrameBufferTexture previous, com.cyvelor.fluidwallpaper.engine.FrameBufferTexture surface) {
        dyeProgram.bind();
        // A null surface means the default framebuffer, sized from this effect's own width and
        // height.
        final int width = surface == null ? this.width : surface.getWidth();
        final int height = surface == null ? this.height : surface.getHeight();
        GLES20.glUniform2f(uniformLocations.get("iResolution"), width, height);
        // The value each bind call returns is passed as that sampler's texture unit: previous uses
        // unit 0 and the noise texture unit 1.
        GLES20.glUniform1i(uniformLocations.get("iChannel0"), previous.bind(0));
        GLES20.glUniform1i(uniformLocations.get("iChannel1"), noiseTexture.bind(1));
        drawQuad(surface);
    }

    @Override
    protected void randomizeColor(float[] color) {
        // Random hue at full saturation and value 0.5, then every channel is scaled by 0.15; if
        // the conversion gives (0.5, 0, 0), the splat color becomes (0.075, 0, 0).
        GlUtil.hsvToRgb((float) Math.random(),1.0f,0.5f, color);
        color[0] = (float) (color[0] * 0.15);
        color[1] = (float) (color[1] * 0.15);
        color[2] = (float) (color[2] * 0.15);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        super.addMirrorControls(controls);

        // The dye slider runs 1 to 4 and the simulation slider 1 to 8, each showing the stored
        // index plus one.
        controls.add(new ShaderControlsAdapter.IntSliderItem(
                "dye_resolution", R.string.fluid_quality,
                FluidShader5Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem(
                "sim_resolution", R.string.simulaiton_resolution,
                FluidShader5Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem(
                "density_dissipation", R.string.density_difussion,
                FluidShader5Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()),0, 4, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem(
                "VELOCITY_DISSIPATION", R.string.velocity_diffusion,
                FluidShader5Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem(
                "pressure", R.string.fluid_pressure,
                FluidShader5Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem(
                "vorticity", R.string.fluid_vorticity,
                FluidShader5Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // The radius is kept in slider units from 1 to 100 and divided by 100 in loadAllSettings.
        controls.add(new ShaderControlsAdapter.FloatSliderItem(
                "splat_radius", R.string.splat_radius,
                FluidShader5Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true));

        controls.add(new ShaderControlsAdapter.CheckboxItem(
                "colorful", R.string.fluid_colorful, FluidShader5Settings.isColorful(FluidWallpaperApplication.getAppContext()),
                true));
        return controls;
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // Uses the size getters rather than the index getters used by the controls, so settings
        // receive the size derived from the stored index.
        settings.dyeResolution = FluidShader5Settings.getDyeResolutionSize(context);
        settings.simResolution = FluidShader5Settings.getSimResolutionSize(context);
        settings.densityDissipation = FluidShader5Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader5Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader5Settings.getPressure(context);
        settings.curlAmount = FluidShader5Settings.getVorticity(context);
        settings.splatRadius = FluidShader5Settings.getSplatRadius(context);
        // A stored radius of 25 becomes 0.25 here.
        settings.splatRadius /= 100.0f;

        // Shading, bloom and sunrays are forced off and the background is forced black, whatever
        // other preferences hold.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader5Settings.isColorful(context);
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;

        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        if (dyeProgram != null) {
            dyeProgram.release();
            dyeProgram = null;
        }

        // The shader object is deleted separately from the program.
        GLES20.glDeleteShader(dyeShader);
    }
}
