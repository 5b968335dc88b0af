/*
 * Configures and renders a fluid dye wallpaper effect on top of FluidBase, and stores its settings
 * through FluidShader17Settings. A control change writes the matching setting and raises the
 * force-resize flag. loadAllSettings copies those settings into the shared settings object, and
 * createSimulationTextures adds a pair of RGBA16F buffers sized from the dye resolution. On each
 * frame, drawFrame runs bloom and sunrays on the simulated dye and fills dyeBuffers.front with the
 * background. drawFinal then runs the base pass, the main shader pass into the ping-pong pair, and
 * the aux shader pass to a null target.
 */
package com.cyvelor.fluidwallpaper.effects;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader17Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;

import java.util.ArrayList;
import java.util.List;

public class FluidDyeEffect2 extends FluidBase {

    /**
     * GL shader handles, compiled in the instance initializer and deleted in releaseResources.
     */
    protected int mainFragmentShader;
    protected int auxFragmentShader;
    /**
     * Two frame buffers of equal size, created in createSimulationTextures; null before that and
     * after releaseTextures.
     */
    PingPongPair dyeBuffers;
    /**
     * Each program pairs the base vertex shader with one of the two fragment shaders; each is
     * nulled when released, so a second release skips it.
     */
    protected FluidBase.ShaderProgram auxProgram;
    protected FluidBase.ShaderProgram mainProgram;

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
        // Handle specific Fluid Dye controls
        if (control.getTitle().equals("dye_resolution")) {
            // The slider shows the stored level plus one (see getControls), so one is taken off
            // here: a slider value of 3 is stored as level 2.
            int level = ((ShaderControlsAdapter.IntSliderItem) control).getValue() - 1;
            FluidShader17Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), level);
        } else if (control.getTitle().equals("sim_resolution")) {
            // Same offset as the dye resolution; the slider runs 1 to 8, so the stored levels run
            // 0 to 7.
            int level = ((ShaderControlsAdapter.IntSliderItem) control).getValue() - 1;
            FluidShader17Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), level);
        } else if (control.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem floatItem = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader17Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), floatItem.getValue());
        } else if (control.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem floatItem = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader17Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), floatItem.getValue());
        } else if (control.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem floatItem = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader17Settings.setPressure(FluidWallpaperApplication.getAppContext(), floatItem.getValue());
        } else if (control.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem intItem = (ShaderControlsAdapter.IntSliderItem) control;
            FluidShader17Settings.setVorticity(FluidWallpaperApplication.getAppContext(), intItem.getValue());
        } else if (control.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem floatItem = (ShaderControlsAdapter.FloatSliderItem) control;
            FluidShader17Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), floatItem.getValue());
        } else if (control.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem checkItem = (ShaderControlsAdapter.CheckboxItem) control;
            FluidShader17Settings.setColorful(FluidWallpaperApplication.getAppContext(), checkItem.isChecked());
        } else {
            // Handle generic controls (like common background controls)
            super.onControlChanged(control);
        }

        // Set after every branch, including the one that hands the control to the superclass.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    public SharedPreferences getPreferences() {
        // loadAllSettings also reads the bloom and sunrays values from these effect-specific
        // preferences.
        return FluidShader17Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    // Runs the dye pass into the ping-pong buffers, then draws the result to the screen
    @Override
    protected void drawFinal(FrameBufferTexture source, FrameBufferTexture target) {
        // The base pass runs first. The main pass then reads the dye field, not target.
        super.drawFinal(source, target);
        // The main pass samples this.dye.front rather than the source argument on unit 0, takes
        // iResolution from the ping-pong buffer size, and writes into dyeBuffers.back.
        mainProgram.bind();
        int dyeBufferWidth = dyeBuffers.front.getWidth();
        int dyeBufferHeight = dyeBuffers.front.getHeight();
        glUniform1i(mainProgram.uniforms.get("iChannel0"), this.dye.front.bind(0));
        glUniform2f(mainProgram.uniforms.get("iResolution"), dyeBufferWidth, dyeBufferHeight);
        drawQuad(dyeBuffers.back);
        // The swap moves the fresh output to front. The aux pass below reads front, so without the
        // swap it would sample the older contents instead of the main pass result.
        dyeBuffers.swap();
        auxProgram.bind();
        // iResolution for the aux pass uses the width and height fields rather than the buffer
        // size, to match its null draw target.
        int windowWidth = width;
        int windowHeight = height;
        glUniform2f(auxProgram.uniforms.get("iResolution"), windowWidth, windowHeight);
        glUniform1i(auxProgram.uniforms.get("iChannel0"), dyeBuffers.front.bind(0));
        drawQuad(null);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // The null check and the reset make a repeated call, or a call made before the buffers
        // exist, do nothing.
        if (dyeBuffers != null) {
            dyeBuffers.release();
            dyeBuffers = null;
        }
    }

    @Override
    protected void randomizeColor(float[] color) {
        // Picks a random hue at full saturation and half value, then scales each RGB channel by
        // 0.15: a channel of 0.5 ends as 0.075. color[3] is left as the caller set it, and each
        // float *= double narrows back to float implicitly.
        float h = (float) Math.random();
        float s = 1.0f, v = 0.5f;
        GlUtil.hsvToRgb(h, s, v, color);
        final double Scale = 0.15;
        color[0] *= Scale;
        color[1] *= Scale;
        color[2] *= Scale;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();
        // computeTextureSize returns {width, height} for the dye resolution set in
        // loadAllSettings. Both buffers share this size, so a swap never mixes sizes.
        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        int glType = formats.type;
        final GlUtil.Size rgba16f = formats.rgba16f;
        int rgbaInternalFormat = rgba16f.internalFormat;
        int rgbaFormat = rgba16f.format;
        // Linear filtering is used only when formats.ready is true; otherwise sampling is nearest.
        int filtering = (formats.ready) ? GL_LINEAR : GL_NEAREST;
        // Each buffer receives its own all-zero four-float array rather than a shared one.
        FrameBufferTexture dye1 = new FrameBufferTexture(dyeSize[0], dyeSize[1], rgbaInternalFormat, rgbaFormat, glType, filtering, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        FrameBufferTexture dye2 = new FrameBufferTexture(dyeSize[0], dyeSize[1], rgbaInternalFormat, rgbaFormat, glType, filtering, new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        dyeBuffers = new PingPongPair(dye1, dye2);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        // Items are appended in this order: mirror, fluid, bloom, then background controls.
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        // Add Common Background/Mirror controls
        super.addMirrorControls(controls);

        // Add Fluid Specific Controls

        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShader17Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        // Both resolution sliders show the stored level plus one, and onControlChanged undoes
        // this: a stored 0 shows as 1.
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShader17Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader17Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader17Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader17Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader17Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // The splat radius stays on a 1 to 100 scale here; loadAllSettings divides it by 100.
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader17Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1.0f, 100.0f, true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidShader17Settings.isColorful(FluidWallpaperApplication.getAppContext()), true));

        // Add Bloom Controls
        super.addBloomControls(controls, false);

        // Add Common Background Controls
        super.addBackgroundControls(controls);

        return controls;
    }

    @Override
    protected void drawFrame(FrameBufferTexture target) {

        updateTimeUniform();

        // Bloom and sunrays both work from the simulation's dye.front, and each runs only when
        // loadAllSettings found it enabled in this effect's preferences.
        if (settings.bloomEnabled)
            applyBloom(dye.front, bloom);

        if (settings.sunraysEnabled) {
            blurSunrays(dye.front, dye.back, sunrays);
            gaussianBlur(sunrays, sunraysTemp, 1);
        }

        // When a target is given with a transparent background, blending is off.
        // Otherwise premultiplied-alpha blending is used.
        if (target != null && settings.transparentBackground) {
            glDisable(GL_BLEND);
        } else {
            glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            glEnable(GL_BLEND);
        }

        // Without a background texture, dyeBuffers.front is filled with the normalized background
        // colour, which loadAllSettings sets to black; with one, the texture is copied in.
        if (backgroundTexture == null) {
            drawColor(dyeBuffers.front, normalizeColor(settings.backgroundColor));
        } else {
            copyProgram.bind();
            glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(dyeBuffers.front);
        }

        // dyeBuffers.front, which now holds the background, becomes the target argument for the
        // base pass in drawFinal.
        drawFinal(dye.front, dyeBuffers.front);
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // Sizes come from getDyeSize and getSimSize, not from the slider levels that getControls
        // and onControlChanged use.
        settings.dyeResolution = FluidShader17Settings.getDyeSize(context);
        settings.simResolution = FluidShader17Settings.getSimSize(context);

        // Physics
        settings.densityDissipation = FluidShader17Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader17Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader17Settings.getPressure(context);
        settings.curlAmount = FluidShader17Settings.getVorticity(context);
        // The slider range of 1 to 100 maps to 0.01 to 1.0: a stored 25 gives 0.25.
        settings.splatRadius = FluidShader17Settings.getSplatRadius(context) / 100.0f;

        // Visuals
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader17Settings.isColorful(context);
        // The background colour is reset to black on every load.
        settings.backgroundColor = new int[]{0, 0, 0};

        // Bloom and sunrays values are read through getPreferences, with false as the default for
        // the two switches.
        settings.bloomEnabled = WallpaperSettings.isBloom(getPreferences(), false);
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences());
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences());
        settings.sunraysEnabled = WallpaperSettings.isSunrays(getPreferences(), false);
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences());
    }

    @Override
    public void releaseResources() {
        // Base resources are released first, then this class's programs; the null checks make a
        // repeated call skip the program release.
        super.releaseResources();

        if (this.auxProgram != null) {
            this.auxProgram.release();
            this.auxProgram = null;
        }
        if (this.mainProgram != null) {
            this.mainProgram.release();
            this.mainProgram = null;
        }
        // The fragment shaders are deleted only after both programs that link them have been
        // released.
        glDeleteShader(this.auxFragmentShader);
        glDeleteShader(this.mainFragmentShader);
    }

    {
        // Instance initializers run right after FluidBase's constructor returns, so both programs
        // link with whatever vertexShader value that constructor left.
        mainFragmentShader = compileShader(GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_4), null);
        auxFragmentShader = compileShader(GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_10), null);
        auxProgram = new FluidBase.ShaderProgram(this.vertexShader, auxFragmentShader);
        mainProgram = new FluidBase.ShaderProgram(this.vertexShader, mainFragmentShader);
    }
}
