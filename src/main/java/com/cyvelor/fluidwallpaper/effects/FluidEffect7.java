/*
 * Adds a second feedback stage on top of the colour fluid simulation inherited from
 * ColorFluidEffect, with its settings kept in a separate preference store. Each frame, drawFrame
 * runs the inherited bloom and sunrays, fills simBuffers.front with the background or a copy of
 * fluidBuffer, then calls drawFinal. After the inherited output, drawFinal runs bufferProgram from
 * the dye into simBuffers.back, swaps, and draws the result to the screen with screenProgram. The
 * control handlers write the settings store and raise a resize flag, and loadAllSettings reads the
 * same store back into settings.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader17ScSettings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.FloatSliderItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.IntSliderItem;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;

import java.util.ArrayList;
import java.util.List;

public class FluidEffect7 extends ColorFluidEffect   {
    /**
     * Both fragment shaders are compiled by field initialisers when the object is built, and the
     * constructor links each one against the inherited vertexShader.
     */
    protected int bufferShaderId = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
            loadShaderSource(R.raw.fsh_fluid_4), null);
    protected FluidBase.ShaderProgram bufferProgram;
    protected int screenShaderId = FluidBase.compileShader(GLES20.GL_FRAGMENT_SHADER,
            loadShaderSource(R.raw.fsh_fluid_10), null);
    protected FluidBase.ShaderProgram screenProgram;
    /**
     * Ping-pong pair sized to the dye resolution; created in createSimulationTextures and freed in
     * releaseTextures.
     */
    PingPongPair simBuffers;

    public FluidEffect7() {
        super();
        screenProgram = new FluidBase.ShaderProgram(vertexShader, screenShaderId);
        bufferProgram = new FluidBase.ShaderProgram(vertexShader, bufferShaderId);
    }

    /**
     * Routes each control by title to its setter in the effect's own store; titles not matched
     * here go to the superclass. The force-resize flag is raised after every branch, including the
     * delegated one.
     */
    @Override public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        if(item.getTitle().equals("dye_resolution")) {
            // Resolution sliders show a 1-based step while the store keeps a 0-based index: slider
            // value 3 is saved as 2, and getControls adds 1 back.
            int resolutionIndex = ((IntSliderItem)item).getValue()-1;
            FluidShader17ScSettings.setDyeResolution(FluidWallpaperApplication.getAppContext(), resolutionIndex);
        } else if(item.getTitle().equals("sim_resolution")) {
            int resolutionIndex = ((IntSliderItem)item).getValue()-1;
            FluidShader17ScSettings.setSimResolution(FluidWallpaperApplication.getAppContext(), resolutionIndex);
        } else if(item.getTitle().equals("density_dissipation")) {
            FloatSliderItem sliderItem = (FloatSliderItem)item;
            float v = sliderItem.getValue();
            FluidShader17ScSettings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), v);
        } else if(item.getTitle().equals("VELOCITY_DISSIPATION")) {
            FloatSliderItem sliderItem = (FloatSliderItem)item;
            float v = sliderItem.getValue();
            FluidShader17ScSettings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), v);
        } else if(item.getTitle().equals("pressure")) {
            FloatSliderItem sliderItem = (FloatSliderItem)item;
            float v = sliderItem.getValue();
            FluidShader17ScSettings.setPressure(FluidWallpaperApplication.getAppContext(), v);
        } else if(item.getTitle().equals("vorticity")) {
            IntSliderItem sliderItem = (IntSliderItem)item;
            int v = sliderItem.getValue();
            FluidShader17ScSettings.setVorticity(FluidWallpaperApplication.getAppContext(), v);
        } else if(item.getTitle().equals("splat_radius")) {
            FloatSliderItem sliderItem = (FloatSliderItem)item;
            float v = sliderItem.getValue();
            FluidShader17ScSettings.setSplatRadius(FluidWallpaperApplication.getAppContext(), v);
        } else {
            super.onControlChanged(item);
        }
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }
    /**
     * Runs after the inherited final draw. The first block writes simBuffers.back from dye.front
     * at the simulation buffer's own size. The swap makes it front, so the second block draws the
     * new result to the screen at full surface size.
     */
    @Override protected void drawFinal(FrameBufferTexture frameBufferTexture, FrameBufferTexture targetTexture) {
        super.drawFinal(frameBufferTexture, targetTexture);
        {
            bufferProgram.bind();
            int dyeWidth = simBuffers.front.getWidth();
            int dyeHeight = simBuffers.front.getHeight();
            // Both programs sample from texture unit 0; each binds its input just before its own
            // draw, so reusing the unit does not mix their inputs.
            GLES20.glUniform1i(bufferProgram.uniforms.get("iChannel0"), dye.front.bind(0));
            GLES20.glUniform2f(bufferProgram.uniforms.get("iResolution"), dyeWidth, dyeHeight);
            drawQuad(simBuffers.back);
            simBuffers.swap();
        }
        {
            screenProgram.bind();
            GLES20.glUniform2f(screenProgram.uniforms.get("iResolution"), width, height);
            GLES20.glUniform1i(screenProgram.uniforms.get("iChannel0"), simBuffers.front.bind(0));
            drawQuad(null);
        }
    }
    /**
     * Releases simBuffers along with the inherited textures and nulls it, so calling again skips
     * it.
     */
    @Override protected void releaseTextures() {
        super.releaseTextures();
        if(simBuffers != null) {
            simBuffers.release();
            simBuffers = null;
        }
    }

    /**
     * Not random: takes the colour chosen in settings and dims it. The packed int is split into
     * 8-bit channels scaled to 0..1, then multiplied by 0.05. For example, 0xFF8000 gives 1.0,
     * 0.502, 0 and then 0.05, 0.0251, 0.
     */
    @Override protected void randomizeColor(float[] color) {
        int c = WallpaperSettings.getFluidColor(getPreferences());
        color[0] = ((c >> 16) & 0xFF) / 255.0f;
        color[1] = ((c >> 8) & 0xFF) / 255.0f;
        color[2] = (c & 0xFF) / 255.0f;
        color[0] = (float)(color[0]*0.05);
        color[1] = (float)(color[1]*0.05);
        color[2] = (float) (color[2] * 0.05);
    }
    /**
     * The extra pair matches the dye size from settings.dyeResolution. Filtering falls back to
     * nearest when formats.ready is false.
     */
    @Override protected void createSimulationTextures() {
        super.createSimulationTextures();
        int[] dyeRes = computeTextureSize(settings.dyeResolution);
        int rgbaType = formats.type;
        GlUtil.Size rgbaSize = formats.rgba16f;
        int filter = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        FrameBufferTexture texA = new FrameBufferTexture(dyeRes[0], dyeRes[1], rgbaSize.internalFormat, rgbaSize.format,
                rgbaType, filter, new float[]{0, 0, 0, 0});
        FrameBufferTexture texB = new FrameBufferTexture(dyeRes[0], dyeRes[1], rgbaSize.internalFormat, rgbaSize.format,
                rgbaType, filter, new float[]{0, 0, 0, 0});
        simBuffers = new PingPongPair(texA, texB);
    }

    /**
     * Each control's current value comes from the same store that onControlChanged writes. Ranges:
     * quality 1 to 4, simulation resolution 1 to 8, both dissipations 0 to 4, pressure 0 to 1,
     * vorticity 0 to 50, splat radius 1 to 100.
     */
    @Override public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        items.add(new ShaderControlsAdapter.ColorItem("fluid_color", R.string.fluid_color,
                WallpaperSettings.getFluidColor(getPreferences())));
        super.addMirrorControls(items);
        items.add(new IntSliderItem("dye_resolution", R.string.fluid_quality,
                FluidShader17ScSettings.getDyeResolution(FluidWallpaperApplication.getAppContext())+1, 1, 4, true));
        items.add(new IntSliderItem("sim_resolution", R.string.simulaiton_resolution,
                FluidShader17ScSettings.getSimResolution(FluidWallpaperApplication.getAppContext())+1, 1, 8, true));
        items.add(new FloatSliderItem("density_dissipation", R.string.density_difussion,
                FluidShader17ScSettings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0f, 4f, true));
        items.add(new FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion,
                FluidShader17ScSettings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0f, 4f, true));
        items.add(new FloatSliderItem("pressure", R.string.fluid_pressure,
                FluidShader17ScSettings.getPressure(FluidWallpaperApplication.getAppContext()), 0f, 1f, true));
        items.add(new IntSliderItem("vorticity", R.string.fluid_vorticity,
                FluidShader17ScSettings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        items.add(new FloatSliderItem("splat_radius", R.string.splat_radius,
                FluidShader17ScSettings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1f, 100f, true));
        super.addBloomControls(items, false);
        super.addBackgroundControls(items);
        return items;
    }

    /**
     * Composites the frame: bloom and sunrays are computed from dye.front first, then
     * simBuffers.front is reset before drawFinal overlays the simulation.
     */
    @Override protected void drawFrame(FrameBufferTexture frameBufferTexture) {
        updateTimeUniform();
        if (settings.bloomEnabled) {
            applyBloom(dye.front, bloom);
        }
        if (settings.sunraysEnabled) {
            blurSunrays(dye.front, dye.back, sunrays);
            gaussianBlur(sunrays, sunraysTemp, 1);
        }
        // Premultiplied blending (ONE, ONE_MINUS_SRC_ALPHA) is on when drawing to the screen or
        // when the background is opaque. It is off only when a target is given with a transparent
        // background.
        if (frameBufferTexture == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // Without fluidBuffer, simBuffers.front is cleared to the background colour, which
        // loadAllSettings always sets to black. Otherwise fluidBuffer is copied in.
        if(fluidBuffer == null)
            drawColor(simBuffers.front, normalizeColor(settings.backgroundColor));
        else {
            copyProgram.bind();
            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), fluidBuffer.bind(0));
            drawQuad(simBuffers.front);
        }

        drawFinal(dye.front, simBuffers.front);
    }

    /**
     * Reads from the effect's own store, not the shared one. Shading and colourful modes are
     * forced off and the background is forced black, whatever the stored values.
     */
    @Override protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidShader17ScSettings.getDyeSize(context);
        settings.simResolution = FluidShader17ScSettings.getSimSize(context);
        settings.densityDissipation = FluidShader17ScSettings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader17ScSettings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader17ScSettings.getPressure(context);
        settings.curlAmount = FluidShader17ScSettings.getVorticity(context);
        // The stored radius is in slider units 1 to 100 and is divided by 100, so 25 becomes 0.25.
        settings.splatRadius = FluidShader17ScSettings.getSplatRadius(context)/100.0f;
        settings.shadingEnabled = false;
        settings.colorfulEnabled = false;
        settings.backgroundColor = new int[]{0,0,0};

        final SharedPreferences prefs = getPreferences();
        // Bloom and sunrays come from the store returned by getPreferences, defaulting to off.
        settings.bloomEnabled = WallpaperSettings.isBloom(prefs, false);
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(prefs);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(prefs);
        settings.sunraysEnabled = WallpaperSettings.isSunrays(prefs, false);
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(prefs);
    }
    /**
     * Programs are released before their shader objects are deleted.
     */
    @Override public void releaseResources() {
        super.releaseResources();
        if (screenProgram != null) {
            screenProgram.release();
            screenProgram = null;
        }
        if (bufferProgram!= null) {
            bufferProgram.release();
            bufferProgram = null;
        }
        GLES20.glDeleteShader(screenShaderId);
        GLES20.glDeleteShader(bufferShaderId);
    }

    /**
     * Overridden so every WallpaperSettings read in this class, and any inherited call to
     * getPreferences, goes to the effect's own store.
     */
    @Override
    public SharedPreferences getPreferences() {
        return FluidShader17ScSettings.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
