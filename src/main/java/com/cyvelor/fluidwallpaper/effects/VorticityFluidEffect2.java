/*
 * Runs the inherited fluid simulation with its own final pass, which filters the image through a
 * fragment shader fed a time value; tuning is kept in FluidVor2Settings. Uniform locations are
 * looked up once in the constructor and reused each frame. getControls builds items from stored
 * preferences, onControlChanged writes edits back and raises the force-resize flag, and
 * loadAllSettings copies stored values into the shared settings object. createSimulationTextures
 * allocates target, which drawFinal uses as an intermediate. The shader renders input into target,
 * and copyProgram then copies target into output.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidVor2Settings;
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

public class VorticityFluidEffect2 extends FluidBase {
    /**
     * Fragment shader handle kept so releaseResources can delete it after the program.
     */
    protected int shader;
    protected ShaderProgram program;
    /**
     * Intermediate RGBA16F buffer for the filter pass; null until createSimulationTextures runs
     * and again after releaseTextures.
     */
    FrameBufferTexture target;
    /**
     * Uniform name-to-location map for program, filled once so drawFinal does not query locations
     * each frame.
     */
    Map<String, Integer> uniformLocations;

    public VorticityFluidEffect2() {
        super();
        shader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_vor2), null);
        program = new ShaderProgram(vertexShader, shader);
        // Locations are read from the program linked on the line above, so this must follow the
        // ShaderProgram construction.
        uniformLocations = GlUtil.getUniformLocations(program.program);
    }

    @Override
    public void onControlChanged(ControlItem item) {
        // Titles match those in getControls. Resolution slider values are shifted down by one to a
        // 0-based index (4 stores 3); floats and the vorticity integer are stored unchanged.
        if (item.getTitle().equals("dye_resolution")) {
            int v = ((IntSliderItem) item).getValue() - 1;
            FluidVor2Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("sim_resolution")) {
            int v = ((IntSliderItem) item).getValue() - 1;
            FluidVor2Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("density_dissipation")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidVor2Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidVor2Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("pressure")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidVor2Settings.setPressure(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("vorticity")) {
            int v = ((IntSliderItem) item).getValue();
            FluidVor2Settings.setVorticity(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("splat_radius")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidVor2Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("colorful")) {
            boolean v = ((CheckboxItem) item).isChecked();
            FluidVor2Settings.setColorful(FluidWallpaperApplication.getAppContext(), v);
        } else {
            // Other titles go to the base class; the force-resize flag below is set in either
            // case.
            super.onControlChanged(item);
        }

        // mark shader controls had been changed
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void releaseTextures() {
        // Base textures are released first; target is then deleted and nulled so a repeated call
        // skips it.
        super.releaseTextures();

        if (target != null) {
            target.deleteTexture();
            target = null;
        }
    }

    @Override
    protected void randomizeColor(float[] color) {
        // Random hue at full saturation and half value, scaled to 15 percent, so no channel
        // exceeds 0.075.
        GlUtil.hsvToRgb((float) Math.random(), 1.0f, 0.5f, color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void drawFinal(FrameBufferTexture input, FrameBufferTexture output) {
        // The filter program is bound before its uniforms are set, since glUniform calls apply to
        // the bound program.
        program.bind();
        updateTimeUniform();

        // iResolution uses the size of target because that is where the filter pass draws.
        int w = target.getWidth(), h = target.getHeight();

        int resolutionLocation = uniformLocations.get("iResolution");
        GLES20.glUniform2f(resolutionLocation, w, h);
        int uiTime = uniformLocations.get("iTime");
        GLES20.glUniform1f(uiTime, timeValues[0]);
        int channel0 = uniformLocations.get("iChannel0");
        // The incoming image is bound on texture unit 0 as the shader's iChannel0.
        GLES20.glUniform1i(channel0, input.bind(0));
        // The filtered image lands in target and not in output. copyProgram then reuses unit 0 to
        // copy target into output.
        drawQuad(target);

        copyProgram.bind();
        int uTexture = copyProgram.uniforms.get("uTexture");
        GLES20.glUniform1i(uTexture, target.bind(0));
        drawQuad(output);
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        // Sized from the dyeResolution setting, with linear filtering only when formats.ready is
        // set, and cleared to zero at creation.
        int[] res = computeTextureSize(settings.dyeResolution);

        target = new FrameBufferTexture(res[0], res[1], formats.rgba16f.internalFormat, formats.rgba16f.format,
                formats.type, formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST,
                new float[]{0 ,0,0 ,0});
    }

    // return a list of control items
    @Override
    public List<ControlItem> getControls() {
        List<ControlItem> items = new ArrayList<>();

        // Mirror controls come first, then the fluid sliders.
        super.addMirrorControls(items);

        // Resolution sliders show the stored index plus one, on ranges of 1 to 4 for dye and 1 to
        // 8 for simulation.
        items.add(new IntSliderItem("dye_resolution", R.string.fluid_quality, FluidVor2Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        items.add(new IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidVor2Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        items.add(new FloatSliderItem("density_dissipation", R.string.density_difussion, FluidVor2Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        items.add(new FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidVor2Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        items.add(new FloatSliderItem("pressure", R.string.fluid_pressure, FluidVor2Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true));
        items.add(new IntSliderItem("vorticity", R.string.fluid_vorticity, FluidVor2Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        items.add(new FloatSliderItem("splat_radius", R.string.splat_radius, FluidVor2Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true));

        return items;
    }

    @Override
    protected void loadAllSettings() {
        final Context context = FluidWallpaperApplication.getAppContext();
        // Sizes come from the ...Size getters rather than the index getters that the controls
        // read.
        settings.dyeResolution = FluidVor2Settings.getDyeResolutionSize(context);
        settings.simResolution = FluidVor2Settings.getSimResolutionSize(context);
        settings.densityDissipation = FluidVor2Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidVor2Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidVor2Settings.getPressure(context);
        settings.curlAmount = FluidVor2Settings.getVorticity(context);
        // The stored 1 to 100 radius is scaled by 1/100; for example, 50 becomes 0.5.
        settings.splatRadius = FluidVor2Settings.getSplatRadius(context) / 100f;
        // Shading, bloom and sunrays are forced off and the background forced to black, whatever
        // the preferences hold.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidVor2Settings.isColorful(context);
        settings.backgroundColor = new int[]{0, 0, 0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        // Base resources go first; the program is released and nulled, then the constructor's
        // shader is deleted.
        super.releaseResources();
        if (program != null) {
            program.release();
            program = null;
        }
        GLES20.glDeleteShader(shader);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Returns the FluidVor2Settings preference store.
        return FluidVor2Settings.getPrefs(FluidWallpaperApplication.getAppContext());
    }
}
