/*
 * Single-color fluid effect on top of ColorFluidEffect that adds extra full-screen passes through
 * a ping-pong pair of dye-resolution textures. drawFrame fills doubleBuffer.front with the
 * background, then drawFinal runs the base composite into it. Next the dye shader samples
 * dye.front into doubleBuffer.back, the pair is swapped, and the velocity shader draws the new
 * front to the default framebuffer. createSimulationTextures allocates the pair after the base
 * textures and releaseTextures frees it. Settings come from the FluidShader4ScSettings
 * preferences, and the splat color comes from a stored fluid color.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader4ScSettings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;

public class FluidColorEffect2 extends ColorFluidEffect {
    protected FluidEffect11.ShaderProgram velocityProgram;
    protected FluidEffect11.ShaderProgram dyeProgram;
    /**
     * The shader objects are kept apart from the programs so releaseResources can delete them
     * after the programs are released.
     */
    protected int dyeShader;
    protected int velocityShader;

    /**
     * Stays null until createSimulationTextures runs; drawFrame and drawFinal dereference it, so
     * textures must be created before any frame is drawn.
     */
    com.cyvelor.fluidwallpaper.engine.PingPongPair doubleBuffer;

    public FluidColorEffect2() {
        String shaderSource = loadShaderSource(R.raw.fsh_fluid_4);
        dyeShader = compileShader(GLES20.GL_FRAGMENT_SHADER, shaderSource, null);

        String velocitySource = loadShaderSource(R.raw.fsh_fluid_10);
        velocityShader = compileShader(GLES20.GL_FRAGMENT_SHADER, velocitySource, null);

        velocityProgram = new FluidEffect11.ShaderProgram(vertexShader, velocityShader);
        dyeProgram = new FluidEffect11.ShaderProgram(vertexShader, dyeShader);
    }

    @Override
    public SharedPreferences getPreferences() {
        return FluidShader4ScSettings.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    /**
     * Slider values are written back the same way as in the other effects: the two resolution
     * sliders drop their 1-based offset and the rest are stored unchanged.
     */
    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        if (item.getTitle().equals("dye_resolution")) {
            int intVal = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidShader4ScSettings.setDyeResolution(FluidWallpaperApplication.getAppContext(), intVal);
        } else if (item.getTitle().equals("sim_resolution")) {
            int intVal = ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1;
            FluidShader4ScSettings.setSimResolution(FluidWallpaperApplication.getAppContext(), intVal);
        } else if (item.getTitle().equals("density_dissipation")) {
            float floatVal = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader4ScSettings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), floatVal);
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            float floatVal = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader4ScSettings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), floatVal);
        } else if (item.getTitle().equals("pressure")) {
            float floatVal = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader4ScSettings.setPressure(FluidWallpaperApplication.getAppContext(), floatVal);
        } else if (item.getTitle().equals("vorticity")) {
            int intVal = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader4ScSettings.setVorticity(FluidWallpaperApplication.getAppContext(), intVal);
        } else if (item.getTitle().equals("splat_radius")) {
            float floatVal = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader4ScSettings.setSplatRadius(FluidWallpaperApplication.getAppContext(), floatVal);
        } else {
            // Includes fluid_color and the mirror and background controls, none of which are
            // matched above.
            super.onControlChanged(item);
        }
        // Raised after every change, including those passed to the base class.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void drawFinal(com.cyvelor.fluidwallpaper.engine.FrameBufferTexture previous, com.cyvelor.fluidwallpaper.engine.FrameBufferTexture surface) {
        // The base composite is drawn into surface, which drawFrame always passes as
        // doubleBuffer.front.
        super.drawFinal(previous, surface);

        dyeProgram.bind();
        // Both halves of the pair were created with the same dimensions, so front's size also
        // describes the back target drawn below.
        final int dyeWidth = doubleBuffer.front.getWidth();
        final int dyeHeight = doubleBuffer.front.getHeight();

        // Reads the simulation's dye texture, not the pair, and writes into doubleBuffer.back.
        GLES20.glUniform1i(dyeProgram.uniforms.get("iChannel0"), dye.front.bind(0));
        GLES20.glUniform2f(dyeProgram.uniforms.get("iResolution"), dyeWidth, dyeHeight);

        drawQuad(doubleBuffer.back);

        // Swap the ping-pong buffers
        doubleBuffer.swap();

        // After the swap, front holds the dye-pass output just written, and that is what this pass
        // samples.
        velocityProgram.bind();
        // The effect's own size is used because drawQuad(null) targets the default framebuffer,
        // not the dye-sized textures.
        final int width = this.width;
        final int height = this.height;
        GLES20.glUniform2f(velocityProgram.uniforms.get("iResolution"), width, height);
        GLES20.glUniform1i(velocityProgram.uniforms.get("iChannel0"), doubleBuffer.front.bind(0));

        drawQuad(null);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();

        if (doubleBuffer != null) {
            doubleBuffer.release();
            doubleBuffer = null;
        }
    }

    @Override
    protected void randomizeColor(float[] color) {
        int fluidColor = WallpaperSettings.getFluidColor(getPreferences());
        // Unpacks the packed int's red, green and blue bytes and ignores the top byte; 0xFF3366CC
        // gives (0.2, 0.4, 0.8), and the 0.08 scale below turns that into (0.016, 0.032, 0.064).
        color[0] = ((fluidColor >> 16) & 0xFF) / (float) 255;
        color[1] = ((fluidColor >> 8) & 0xFF) / (float) 255;
        color[2] = (fluidColor & 0xFF) / (float) 255;

        color[0] = (float) (color[0] * 0.08);
        color[1] = (float) (color[1] * 0.08);
        color[2] = (float) (color[2] * 0.08);
    }

    @Override
    protected void createSimulationTextures() {
        // The base textures are created first, so dye and the other inherited targets exist before
        // the pair is built.
        super.createSimulationTextures();

        // Returns width then height for the configured dye resolution.
        int[] dyeRes = computeTextureSize(settings.dyeResolution);

        final int type = formats.type;
        GlUtil.Size rgba16f = formats.rgba16f;
        // Linear filtering is used only when formats.ready is set; otherwise the textures
        // sample as nearest.
        int texParam = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        // Both halves share size, format, type and filtering, and start cleared to transparent
        // black, which swap relies on.
        com.cyvelor.fluidwallpaper.engine.FrameBufferTexture dye0 = new com.cyvelor.fluidwallpaper.engine.FrameBufferTexture(
                dyeRes[0], dyeRes[1],
                rgba16f.internalFormat, rgba16f.format,
                type, texParam, new float[]{0, 0, 0, 0});
        com.cyvelor.fluidwallpaper.engine.FrameBufferTexture dye1 = new com.cyvelor.fluidwallpaper.engine.FrameBufferTexture(
                dyeRes[0], dyeRes[1],
                rgba16f.internalFormat, rgba16f.format,
                type, texParam, new float[]{0, 0, 0, 0});

        doubleBuffer = new com.cyvelor.fluidwallpaper.engine.PingPongPair(dye0, dye1);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        // The color picker is listed first, ahead of the mirror controls.
        int fluidColor = WallpaperSettings.getFluidColor(getPreferences());
        controls.add(new ShaderControlsAdapter.ColorItem(
                "fluid_color", R.string.fluid_color, fluidColor));

        super.addMirrorControls(controls);

        controls.add(new ShaderControlsAdapter.IntSliderItem(
                "dye_resolution", R.string.fluid_quality,
                FluidShader4ScSettings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem(
                "sim_resolution", R.string.simulaiton_resolution,
                FluidShader4ScSettings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem(
                "density_dissipation", R.string.density_difussion,
                FluidShader4ScSettings.getDensityDissipation(FluidWallpaperApplication.getAppContext()),0, 4, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem(
                "VELOCITY_DISSIPATION", R.string.velocity_diffusion,
                FluidShader4ScSettings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem(
                "pressure", R.string.fluid_pressure,
                FluidShader4ScSettings.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem(
                "vorticity", R.string.fluid_vorticity,
                FluidShader4ScSettings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem(
                "splat_radius", R.string.splat_radius,
                FluidShader4ScSettings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true));

        // Background controls are appended last, after the simulation sliders.
        super.addBackgroundControls(controls);
        return controls;
    }

    @Override
    protected void drawFrame(com.cyvelor.fluidwallpaper.engine.FrameBufferTexture surface) {
        // Order matters: bloom and sunrays are computed from dye.front before the background and
        // composite are drawn.
        updateTimeUniform();

        if(settings.bloomEnabled) {
            applyBloom(dye.front, bloom);
        }
        if(settings.sunraysEnabled) {
            blurSunrays(dye.front, dye.back, sunrays);
            gaussianBlur(sunrays, sunraysTemp, 1);
        }

        // Premultiplied-alpha blending is on for screen output or an opaque background and off
        // only for an offscreen target with a transparent background; surface is used only for
        // this choice, since drawing goes into doubleBuffer.front.
        if(surface == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        } else GLES20.glDisable(GLES20.GL_BLEND);

        // With no background texture the pair's front is filled with the solid background color;
        // otherwise the texture is copied into it.
        if(backgroundTexture == null) drawColor(doubleBuffer.front, normalizeColor(settings.backgroundColor));
        else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(doubleBuffer.front);
        }

        // The composite always goes into doubleBuffer.front; the screen is reached only through
        // the final pass in drawFinal.
        drawFinal(dye.front, doubleBuffer.front);
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidShader4ScSettings.getDyeResolutionSize(context);
        settings.simResolution = FluidShader4ScSettings.getSimResolutionSize(context);
        settings.densityDissipation = FluidShader4ScSettings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader4ScSettings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader4ScSettings.getPressure(context);
        settings.curlAmount = FluidShader4ScSettings.getVorticity(context);
        settings.splatRadius = FluidShader4ScSettings.getSplatRadius(context);
        settings.splatRadius /= 100.0f;

        settings.shadingEnabled = false;
        // Unlike the multicolor effect, colorful mode is always off, so splat colors come from
        // randomizeColor's stored fluid color.
        settings.colorfulEnabled = false;
        settings.backgroundColor = new int[] {0, 0, 0};
        settings.bloomEnabled = false;

        // Bloom and sunrays values are still read from preferences even though both effects are
        // forced off above.
        SharedPreferences pref = getPreferences();
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(pref);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(pref);
        settings.sunraysEnabled = false;
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(pref);
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        if (velocityProgram != null) {
            velocityProgram.release();
            velocityProgram = null;
        }
        if (dyeProgram != null) {
            dyeProgram.release();
            dyeProgram = null;
        }

        // The shaders are deleted after their programs have been released.
        GLES20.glDeleteShader(velocityShader);
        GLES20.glDeleteShader(dyeShader);
    }
}
