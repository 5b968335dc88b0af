/*
 * Renders a dye effect on top of the FluidBase simulation, with settings read from
 * FluidShader7Settings by loadAllSettings. createSimulationTextures adds a ping-pong pair and a
 * separate dye-sized texture. Each frame, drawFrame runs two extra passes. The first writes
 * dyeTexture from the base dye buffer and the pair's front. The second combines both into the
 * pair's back and swaps it to the front, so that result carries into the next frame. The frame is
 * then drawn over a background colour or a copy of fluidBuffer, and drawFinal composites
 * dyeTexture and the pair's front through mainProgram.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader7Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FluidDyeEffect3 extends FluidBase {
    /**
     * Field initializers run after the superclass constructor returns, so compileShader and
     * loadShaderSource can rely on base-class state here; fluidShader is compiled in the
     * constructor body instead, after these two.
     */
    protected int fluidShaderA = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_7_1), null);
    protected int fluidShader;
    protected int fluidShaderB = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_7_2), null);
    protected FluidBase.ShaderProgram mainProgram;
    protected FluidBase.ShaderProgram dyeProgram;
    protected FluidBase.ShaderProgram compositeProgram;
    /**
     * Carries the composite pass result from frame to frame: its front is read by the dye pass,
     * the composite pass and drawFinal, and only its back is written.
     */
    PingPongPair doubleFbo;
    /**
     * Per-frame intermediate written by the dye pass and read by the composite pass and drawFinal;
     * it has the same size and format as the doubleFbo textures.
     */
    FrameBufferTexture dyeTexture;
    /**
     * Holds uniform locations for mainProgram only; dyeProgram and compositeProgram use their own
     * uniforms maps.
     */
    Map<String, Integer> uniformLocations;

    public FluidDyeEffect3() {
        super();
        fluidShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_7), null);

        mainProgram = new FluidBase.ShaderProgram(vertexShader, fluidShader);
        dyeProgram = new FluidBase.ShaderProgram(vertexShader, fluidShaderA);
        compositeProgram = new FluidBase.ShaderProgram(vertexShader, fluidShaderB);
        // Looked up once here, so drawFinal can bind uniforms without querying GL every frame.
        uniformLocations = GlUtil.getUniformLocations(mainProgram.program);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem control) {
        // Integer resolution sliders are shown 1-based (getControls adds 1) and stored 0-based, so
        // a slider value of 3 is saved as index 2.
        if (control.getTitle().equals("dye_resolution")) {
            int value = ((ShaderControlsAdapter.IntSliderItem)control).getValue();
            value--;
            FluidShader7Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("sim_resolution")) {
            int value = ((ShaderControlsAdapter.IntSliderItem)control).getValue();
            value--;
            FluidShader7Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("density_dissipation")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)control).getValue();
            FluidShader7Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("VELOCITY_DISSIPATION")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) control).getValue();
            FluidShader7Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("pressure")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)control).getValue();
            FluidShader7Settings.setPressure(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("vorticity")) {
            int value = ((ShaderControlsAdapter.IntSliderItem)control).getValue();
            FluidShader7Settings.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("splat_radius")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem)control).getValue();
            FluidShader7Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        } else
        if (control.getTitle().equals("colorful")) {
            boolean value = ((ShaderControlsAdapter.CheckboxItem)control).isChecked();
            FluidShader7Settings.setColorful(FluidWallpaperApplication.getAppContext(), value);
        } else {
            super.onControlChanged(control);
        }
        // Runs for every control, including ones handled by the superclass, so the next resize
        // rebuilds textures with the new settings.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void drawFinal(FrameBufferTexture source, FrameBufferTexture target) {
        mainProgram.bind();

        // A null target means drawing to the surface, so iResolution uses the surface size.
        int w = (target == null)?(width):(target.getWidth());
        int h = (target == null)?(height):(target.getHeight());

        GLES20.glUniform2f(uniformLocations.get("iResolution"), w, h);
        GLES20.glUniform1i(uniformLocations.get("iChannel0"), dyeTexture.bind(0));
        // Units 0 and 1 are bound here, so whatever the earlier passes left on those units is
        // replaced before the quad is drawn.
        GLES20.glUniform1i(uniformLocations.get("iChannel1"), doubleFbo.front.bind(1));

        drawQuad(target);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();

        // Nulling after deleting makes a second call skip the delete, and createSimulationTextures
        // builds fresh textures afterwards.
        if (dyeTexture != null) {
            dyeTexture.deleteTexture();
            dyeTexture = null;
        }
        if (doubleFbo != null) {
            doubleFbo.release();
            doubleFbo = null;
        }
    }

    @Override
    protected void randomizeColor(float[] color) {
        // A random hue at full saturation and half value is scaled to 0.15 of each channel, so a
        // channel of 0.5 becomes 0.075.
        GlUtil.hsvToRgb((float) Math.random(), 1.0f, 0.5f, color);

        // Brightness correction
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        // The dye size comes from settings.dyeResolution, which loadAllSettings fills from
        // getDyeResolutionSize rather than from the stored slider index.
        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        FluidEngine.TextureFormats f = formats;
        GlUtil.Size rgba16f = f.rgba16f;
        // Linear filtering is used only when the texture formats report ready; otherwise nearest
        // is used.
        int filtering = f.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        FrameBufferTexture dyeFbo1 = new FrameBufferTexture(dyeSize[0], dyeSize[1], rgba16f.internalFormat, rgba16f.format, f.type, filtering, new float[]{ 0.0f, 0.0f, 0.0f, 0.0f });
        FrameBufferTexture dyeFbo2 = new FrameBufferTexture(dyeSize[0], dyeSize[1], rgba16f.internalFormat, rgba16f.format, f.type, filtering, new float[]{ 0.0f, 0.0f, 0.0f, 0.0f });
        // Both halves of the pair share size, format and filter with dyeTexture, so the composite
        // pass can sample all three at the same coordinates.
        doubleFbo = new PingPongPair(dyeFbo1, dyeFbo2);

        dyeTexture = new FrameBufferTexture(dyeSize[0], dyeSize[1], rgba16f.internalFormat, rgba16f.format, f.type, filtering, new float[]{ 0.0f, 0.0f, 0.0f, 0.0f });
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        final List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        super.addMirrorControls(items);
        // The stored 0-based index is shown 1-based with a range of 1 to 4; onControlChanged
        // subtracts 1 before saving.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, 1 + FluidShader7Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()), 1, 4, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, 1 + FluidShader7Settings.getSimResolution(FluidWallpaperApplication.getAppContext()), 1, 8, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader7Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader7Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader7Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader7Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // The splat radius slider runs from 1 to 100; loadAllSettings divides the stored value by
        // 100, so 25 becomes 0.25.
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader7Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1f, 100, true));
        items.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidShader7Settings.isColorful(FluidWallpaperApplication.getAppContext()), true));

        return items;
    }

    @Override
    protected void drawFrame(FrameBufferTexture output) {
        updateTimeUniform();

        {
            // Dye pass: it reads the base simulation's dye.front and the previous composite
            // result, then writes dyeTexture at dye resolution with the current time.
            dyeProgram.bind();
            int dyeWidth = dyeTexture.getWidth();
            int dyeHeight = dyeTexture.getHeight();

            GLES20.glUniform1i(dyeProgram.uniforms.get("iChannel0"), dye.front.bind(0));
            GLES20.glUniform1i(dyeProgram.uniforms.get("iChannel1"), doubleFbo.front.bind(1));
            GLES20.glUniform2f(dyeProgram.uniforms.get("iResolution"), dyeWidth, dyeHeight);
            GLES20.glUniform1f(dyeProgram.uniforms.get("iTime"), timeValues[0]);
            drawQuad(dyeTexture);

            {
                // Composite pass: it must run after the dye pass because it samples the freshly
                // written dyeTexture, and it writes the pair's back, never the front it is
                // reading.
                compositeProgram.bind();
                int fboWidth = doubleFbo.front.getWidth();
                int fboHeight = doubleFbo.front.getHeight();

                GLES20.glUniform1i(compositeProgram.uniforms.get("iChannel0"), doubleFbo.front.bind(0));
                GLES20.glUniform1i(compositeProgram.uniforms.get("iChannel1"), dyeTexture.bind(1));
                GLES20.glUniform1i(compositeProgram.uniforms.get("iChannel2"), dye.front.bind(2));
                GLES20.glUniform2f(compositeProgram.uniforms.get("iResolution"), fboWidth, fboHeight);
                drawQuad(doubleFbo.back);

                // Swapping makes the new result the front, which drawFinal reads below and the dye
                // pass reads next frame.
                doubleFbo.swap();
            }
		}

        // Blending is disabled only for a transparent background drawn into an output texture;
        // otherwise premultiplied-alpha blending (ONE, ONE_MINUS_SRC_ALPHA) is enabled.
        if (output != null && settings.transparentBackground) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }

        // Without a fluidBuffer, the output is cleared to the background colour, which
        // loadAllSettings fixes at black; otherwise fluidBuffer is copied onto the output first.
        if (fluidBuffer == null) {
            drawColor(output, normalizeColor(settings.backgroundColor));
        } else {
            copyProgram.bind();
            int uTexture = copyProgram.uniforms.get("uTexture");
            GLES20.glUniform1i(uTexture, fluidBuffer.bind(0));
            drawQuad(output);
        }

        // Output is passed as target, so iResolution comes from output, or from the surface size
        // when output is null.
        drawFinal(null, output);
    }

    @Override
    protected void loadAllSettings() {
        Context appContext = FluidWallpaperApplication.getAppContext();
        // Dye and sim resolution come from the size getters here, while getControls and
        // onControlChanged use the index getters.
        settings.dyeResolution = FluidShader7Settings.getDyeResolutionSize(appContext);
        settings.simResolution = FluidShader7Settings.getSimResolutionSize(appContext);
        settings.densityDissipation = FluidShader7Settings.getDensityDissipation(appContext);
        settings.velocityDissipation = FluidShader7Settings.getVelocityDissipation(appContext);
        settings.pressureAmount = FluidShader7Settings.getPressure(appContext);
        settings.curlAmount = FluidShader7Settings.getVorticity(appContext);
        settings.splatRadius = FluidShader7Settings.getSplatRadius(appContext) / 100.0f;
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader7Settings.isColorful(appContext);

        // Background, shading, bloom and sunrays are fixed here and are not read from preferences.
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled  = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        // Each program is released only if present and then nulled, so a repeated call skips the
        // programs.
        if (mainProgram != null) {
            mainProgram.release();
            mainProgram = null;
        }
        if (dyeProgram != null) {
            dyeProgram.release();
            dyeProgram = null;
        }
        if (compositeProgram != null) {
            compositeProgram.release();
            compositeProgram = null;
        }
        // The three shader objects are deleted only after the programs that attached them have
        // been released.
        GLES20.glDeleteShader(fluidShader);
        GLES20.glDeleteShader(fluidShaderA);
        GLES20.glDeleteShader(fluidShaderB);
    }

    @Override
    public SharedPreferences getPreferences() {
        // The effect's settings store is also what onControlChanged writes to.
        return FluidShader7Settings.getPrefs(FluidWallpaperApplication.getAppContext());
    }
}
