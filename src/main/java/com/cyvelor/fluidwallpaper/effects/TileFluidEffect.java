/*
 * Renders a tiled look over the inherited fluid simulation and keeps its tuning in
 * FluidShader15Settings. Settings flow one way. getControls builds slider and checkbox items from
 * stored preferences, onControlChanged writes user edits back and raises the force-resize flag,
 * and loadAllSettings copies stored values into the shared settings object and the two tile
 * fields. createSimulationTextures must run before drawFrame. Each frame, drawFrame renders the
 * tile shader from the current dye texture into target, paints the background on screen, and then
 * passes both to drawFinal. releaseTextures and releaseResources free target, the program and the
 * shader.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidShader15Settings;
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

public class TileFluidEffect extends FluidBase {
    /**
     * Fragment shader handle kept after linking so releaseResources can delete it.
     */
    protected int shader;
    protected ShaderProgram program;
    /**
     * Copy of the stored tile size (1 to 10 on its slider), set only in loadAllSettings and sent
     * each frame as the tileSize uniform.
     */
    float tileSize;
    /**
     * Copy of the stored tile variety (0 to 10 on its slider), sent each frame as the sizeVariety
     * uniform.
     */
    float tileVariety;
    /**
     * Offscreen RGBA16F buffer that receives the tile shader output; null until
     * createSimulationTextures runs and again after releaseTextures.
     */
    FrameBufferTexture target;

    /**
     * Compiles the tile fragment shader once and links it with the inherited vertexShader.
     */
    public TileFluidEffect() {
        super();
        shader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_15_1), null);
        program = new ShaderProgram(vertexShader, shader);
    }

    @Override
    public void onControlChanged(ControlItem item) {
        // Items are matched by exact title, including the upper-case VELOCITY_DISSIPATION key used
        // in getControls. Resolution sliders show 1-based steps, so subtracting one stores a
        // 0-based index; for example, slider 3 stores 2.
        if (item.getTitle().equals("dye_resolution")) {
            int v = ((IntSliderItem) item).getValue() - 1;
            FluidShader15Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("sim_resolution")) {
            int v = ((IntSliderItem) item).getValue() - 1;
            FluidShader15Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("density_dissipation")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidShader15Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidShader15Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("pressure")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidShader15Settings.setPressure(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("vorticity")) {
            int v = ((IntSliderItem) item).getValue();
            FluidShader15Settings.setVorticity(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("splat_radius")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidShader15Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("colorful")) {
            boolean v = ((CheckboxItem) item).isChecked();
            FluidShader15Settings.setColorful(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("tile_size")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidShader15Settings.setTileSize(FluidWallpaperApplication.getAppContext(), v);
        } else if (item.getTitle().equals("tile_variety")) {
            float v = ((FloatSliderItem) item).getValue();
            FluidShader15Settings.setTileVariety(FluidWallpaperApplication.getAppContext(), v);
        }else {
            // Any other title is left to the base class; the force-resize flag below is set in
            // every branch.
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
        // Picks a random hue at full saturation and half value, then scales each channel to 15
        // percent. No channel can exceed 0.5 × 0.15 = 0.075, so splat colors stay dim.
        GlUtil.hsvToRgb((float) Math.random(), 1.0f, 0.5f, color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void createSimulationTextures() {
        super.createSimulationTextures();

        // Sized from the same dyeResolution setting; linear filtering is used only when
        // formats.ready is set, otherwise nearest, and the buffer starts cleared to zero.
        int[] res = computeTextureSize(settings.dyeResolution);

        target = new FrameBufferTexture(res[0], res[1], formats.rgba16f.internalFormat, formats.rgba16f.format,
                formats.type, formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST,
                new float[]{0 ,0,0 ,0});
    }

    // return a list of control items
    @Override
    public List<ControlItem> getControls() {
        List<ControlItem> items = new ArrayList<>();

        // Mirror controls come first, then the tile sliders and the fluid sliders in this order.
        super.addMirrorControls(items);

        items.add(new FloatSliderItem("tile_size", R.string.tile_size, FluidShader15Settings.getTileSize(FluidWallpaperApplication.getAppContext()), 1, 10, true));
        items.add(new FloatSliderItem("tile_variety", R.string.tile_variety, FluidShader15Settings.getTileVariety(FluidWallpaperApplication.getAppContext()), 0, 10, true));
        // Resolution sliders add one to the stored 0-based index, the inverse of the subtraction
        // in onControlChanged; for example, stored 2 shows as 3 on a 1 to 4 slider.
        items.add(new IntSliderItem("dye_resolution", R.string.fluid_quality, FluidShader15Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        items.add(new IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidShader15Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        items.add(new FloatSliderItem("density_dissipation", R.string.density_difussion, FluidShader15Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        items.add(new FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidShader15Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0, 4, true));
        items.add(new FloatSliderItem("pressure", R.string.fluid_pressure, FluidShader15Settings.getPressure(FluidWallpaperApplication.getAppContext()), 0, 1, true));
        items.add(new IntSliderItem("vorticity", R.string.fluid_vorticity, FluidShader15Settings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        items.add(new FloatSliderItem("splat_radius", R.string.splat_radius, FluidShader15Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1, 100, true));
        items.add(new CheckboxItem("colorful", R.string.fluid_colorful, FluidShader15Settings.isColorful(FluidWallpaperApplication.getAppContext()), true));

        return items;
    }

    @Override
    protected void drawFrame(FrameBufferTexture screen) {
        updateTimeUniform();

        program.bind();

        // iResolution takes the size of target, not of screen, because this pass draws into
        // target.
        int w = target.getWidth(), h = target.getHeight();

        int channel0 = program.uniforms.get("iChannel0");
        // The current dye texture is bound on unit 0 as the tile shader's input.
        GLES20.glUniform1i(channel0, dye.front.bind(0));
        int resolutionLocation = program.uniforms.get("iResolution");
        GLES20.glUniform2f(resolutionLocation, w, h);
        int loc = program.uniforms.get("tileSize");
        GLES20.glUniform1f(loc, tileSize);
        loc = program.uniforms.get("sizeVariety");
        GLES20.glUniform1f(loc, tileVariety);
        // Tile output is finished in target before the background is drawn, so painting screen
        // below cannot overwrite it.
        drawQuad(target);

        // With a null screen or an opaque background, blending uses ONE, ONE_MINUS_SRC_ALPHA, the
        // premultiplied-alpha over operator. A transparent background on a real screen disables
        // blending, so later writes replace pixels.
        if (screen == null || !settings.transparentBackground) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Without a background texture, screen is filled with settings.backgroundColor, which
        // loadAllSettings sets to black. Otherwise the texture is bound on unit 0 and copied
        // through copyProgram.
        if (backgroundTexture == null) {
            float[] color = normalizeColor(settings.backgroundColor);
            drawColor(screen, color);
        } else {
            copyProgram.bind();
            int uTexture = copyProgram.uniforms.get("uTexture");
            GLES20.glUniform1i(uTexture, backgroundTexture.bind(0));
            drawQuad(screen);
        }

        // drawFinal receives the tiled image together with the screen whose background was just
        // drawn.
        drawFinal(target, screen);
    }

    @Override
    protected void loadAllSettings() {
        final Context context = FluidWallpaperApplication.getAppContext();
        // Sizes come from getDyeSize and getSimSize, not from the 0-based index getters that the
        // controls read.
        settings.dyeResolution = FluidShader15Settings.getDyeSize(context);
        settings.simResolution = FluidShader15Settings.getSimSize(context);
        settings.densityDissipation = FluidShader15Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader15Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader15Settings.getPressure(context);
        settings.curlAmount = FluidShader15Settings.getVorticity(context);
        // The stored radius spans 1 to 100 on its slider and is scaled by 1/100; for example, 25
        // becomes 0.25.
        settings.splatRadius = FluidShader15Settings.getSplatRadius(context) / 100f;
        // Shading, bloom and sunrays are forced off and the background forced to black, whatever
        // the stored preferences hold.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader15Settings.isColorful(context);
        settings.backgroundColor = new int[]{0, 0, 0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
        // The tile fields are refreshed only here, so edits made through onControlChanged reach
        // drawFrame only after this method runs again.
        this.tileSize = FluidShader15Settings.getTileSize(context);
        this.tileVariety = FluidShader15Settings.getTileVariety(context);
    }

    @Override
    public void releaseResources() {
        // Base resources go first; the program is released and nulled, and then the shader
        // compiled in the constructor is deleted.
        super.releaseResources();
        if (program != null) {
            program.release();
            program = null;
        }
        GLES20.glDeleteShader(shader);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Returns the FluidShader15Settings preference store.
        return FluidShader15Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
