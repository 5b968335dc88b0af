/*
 * Configures and renders a vorticity-based fluid wallpaper effect on FluidBase, and stores its
 * settings through FluidVor3Prefs. A control change writes the matching setting and raises the
 * force-resize flag. loadAllSettings copies the settings into the shared settings object with
 * bloom and sunrays off, and createSimulationTextures adds one RGBA16F frame buffer, simTarget, at
 * dye resolution. In drawFinal, the vorticity shader combines a noise texture with the incoming
 * texture into simTarget, which is then copied to the output texture.
 */
package com.cyvelor.fluidwallpaper.effects;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidVor3Prefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FluidVorticityEffect extends FluidBase {

    /**
     * Fragment shader handle and its program, built in the instance initializer and freed in
     * releaseResources.
     */
    protected int vorticityShader3;
    protected ShaderProgram vorticityProgram3;
    /**
     * Noise texture, loaded once at construction and sampled on unit 0 by the vorticity pass.
     */
    GlTexture noiseTexture4;
    /**
     * Map from uniform name to location, read once from vorticityProgram3 at construction;
     * drawFinal uses it instead of the program's own uniforms map.
     */
    Map<String, Integer> uniformLocations;
    /**
     * Off-screen target at dye resolution; null until createSimulationTextures runs and again
     * after releaseTextures.
     */
    FrameBufferTexture simTarget;

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
        if (control.getTitle().equals("dye_resolution")) {
            // The slider value minus one gives the stored level: slider 1 stores 0, and the 1 to 4
            // range stores 0 to 3.
            int level = ((ShaderControlsAdapter.IntSliderItem) control).getValue() - 1;
            FluidVor3Prefs.setDyeResolution(FluidWallpaperApplication.getAppContext(), level);
        } else if (control.getTitle().equals("sim_resolution")) {
            int level = ((ShaderControlsAdapter.IntSliderItem) control).getValue() - 1;
            FluidVor3Prefs.setSimResolution(FluidWallpaperApplication.getAppContext(), level);
        } else if (control.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem floatItem = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidVor3Prefs.setDensityDissipation(FluidWallpaperApplication.getAppContext(), floatItem.getValue());
        } else if (control.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem floatItem = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidVor3Prefs.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), floatItem.getValue());
        } else if (control.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem floatItem = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidVor3Prefs.setPressure(FluidWallpaperApplication.getAppContext(), floatItem.getValue());
        } else if (control.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem intItem = (ShaderControlsAdapter.IntSliderItem) control;
            FluidVor3Prefs.setVorticity(FluidWallpaperApplication.getAppContext(), intItem.getValue());
        } else if (control.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem floatItem = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidVor3Prefs.setSplatRadius(FluidWallpaperApplication.getAppContext(), floatItem.getValue());
        } else if (control.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem checkItem = (ShaderControlsAdapter.CheckboxItem) control;
            FluidVor3Prefs.setColorful(FluidWallpaperApplication.getAppContext(), checkItem.isChecked());
        } else {
            // Handle generic controls (like common background controls)
            super.onControlChanged(control);
        }

        // Set after every branch, including the one that hands the control to the superclass.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    public SharedPreferences getPreferences() {
        return FluidVor3Prefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    // Renders the vorticity pass into simTarget, then copies it to the output texture
    @Override
    protected void drawFinal(FrameBufferTexture texture0, FrameBufferTexture texture1) {
        // The program is bound before its uniforms are set, because glUniform calls apply to the
        // program currently in use.
        vorticityProgram3.bind();
        updateTimeUniform();
        // iResolution is the size of simTarget, the buffer this pass draws into.
        glUniform2f(uniformLocations.get("iResolution"), (float) simTarget.getWidth(), (float) simTarget.getHeight());
        // iTime is read from timeValues[0] only after updateTimeUniform has run in this call.
        glUniform1f(uniformLocations.get("iTime"), timeValues[0]);
        // The noise texture goes on unit 0 and the input texture on unit 1, so both samplers are
        // bound for the same draw.
        glUniform1i(uniformLocations.get("iChannel0"), noiseTexture4.bind(0));
        glUniform1i(uniformLocations.get("iChannel1"), texture0.bind(1));
        drawQuad(simTarget);

        // The copy pass rebinds unit 0 to simTarget; the noise binding is no longer needed once
        // the vorticity draw has been issued.
        copyProgram.bind();
        glUniform1i(copyProgram.uniforms.get("uTexture"), simTarget.bind(0));
        drawQuad(texture1);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // The null check and the reset make a repeated call, or a call made before the texture
        // exists, do nothing.
        if (simTarget != null) {
            simTarget.deleteTexture();
            simTarget = null;
        }
    }

    @Override
    protected void randomizeColor(float[] buffer) {
        // Same colour rule as the dye effect: random hue, full saturation, value 0.5, then RGB
        // scaled by 0.15, so a channel of 0.5 becomes 0.075; buffer[3] is untouched.
        float h = (float) Math.random();
        float s = 1.0f, v = 0.5f;
        GlUtil.hsvToRgb(h, s, v, buffer);
        final double Scale = 0.15;
        buffer[0] *= Scale;
        buffer[1] *= Scale;
        buffer[2] *= Scale;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        // {width, height} comes from computeTextureSize for the dye resolution, with RGBA16F
        // format and linear filtering only when formats.ready is true.
        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        int type = formats.type;
        final GlUtil.Size rgba16f = formats.rgba16f;
        int internalFormat = rgba16f.internalFormat;
        int format = rgba16f.format;
        int filter = formats.ready ? GL_LINEAR : GL_NEAREST;
        simTarget = new FrameBufferTexture(dyeSize[0], dyeSize[1], internalFormat, format, type, filter, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        // The list holds the mirror controls and then seven fluid sliders; no bloom, background or
        // checkbox items are added.
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        // Add Common Background/Mirror controls
        super.addMirrorControls(controls);

        // Add Fluid Specific Controls

        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidVor3Prefs.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        // Both resolution sliders show the stored level plus one, which onControlChanged subtracts
        // again.
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidVor3Prefs.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidVor3Prefs.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidVor3Prefs.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidVor3Prefs.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidVor3Prefs.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidVor3Prefs.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1.0f, 100.0f, true));

        return controls;
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // Resolutions use the ...Value getters rather than the level getters that the sliders
        // read.
        settings.dyeResolution = FluidVor3Prefs.getDyeResolutionValue(context);
        settings.simResolution = FluidVor3Prefs.getSimResolutionValue(context);

        // Physics
        settings.densityDissipation = FluidVor3Prefs.getDensityDissipation(context);
        settings.velocityDissipation = FluidVor3Prefs.getVelocityDissipation(context);
        settings.pressureAmount = FluidVor3Prefs.getPressure(context);
        settings.curlAmount = FluidVor3Prefs.getVorticity(context);
        // The slider scale of 1 to 100 becomes 0.01 to 1.0: a stored 50 gives 0.5.
        settings.splatRadius = FluidVor3Prefs.getSplatRadius(context) / 100.0f;

        // Visuals
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidVor3Prefs.isColorful(context);
        settings.backgroundColor = new int[]{0, 0, 0};
        // Bloom and sunrays are switched off on every load, and getControls offers no controls for
        // them.
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // The program release is skipped when the program is already null, but the shader delete
        // below runs on every call.
        if (this.vorticityProgram3 != null) {
            this.vorticityProgram3.release();
            this.vorticityProgram3 = null;
        }
        glDeleteShader(this.vorticityShader3);
    }

    {
        // Instance initializers run after FluidBase's constructor, so this.vertexShader holds
        // whatever value that constructor left.
        vorticityShader3 = compileShader(GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_vor3), null);
        vorticityProgram3 = new FluidBase.ShaderProgram(this.vertexShader, this.vorticityShader3);
        // Locations are read once here from the linked program, so drawFinal can look them up by
        // name.
        uniformLocations = GlUtil.getUniformLocations(vorticityProgram3.program);
        noiseTexture4 = GlUtil.loadDefaultAsset("noise_fluid2.webp");
    }
}
