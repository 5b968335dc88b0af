/*
 * Runs a fluid effect that adds a feedback pass on top of the base simulation. Each frame a second
 * fragment shader reads its own previous output together with the simulated dye and writes a new
 * image into a pair of textures that then swap roles. createSimulationTextures builds that pair,
 * releaseTextures frees it, and drawFrame needs it to exist in between. Settings are stored
 * through FluidShader9Settings: getControls shows them, onControlChanged writes them back, and
 * loadAllSettings copies them into the shared settings, forcing shading, colorful mode, bloom and
 * sunrays off.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.FluidShader9Settings;
import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;
import com.cyvelor.fluidwallpaper.engine.PingPongPair;

import java.util.ArrayList;
import java.util.List;

public class DoubleDyeFluidEffect extends FluidBase {

    /**
     * Feedback buffers: front holds the last finished frame and back is the render target. The
     * field is null until createSimulationTextures runs and again after releaseTextures.
     */
    PingPongPair doubleDye;
    protected int fragmentShader;
    protected ShaderProgram program;

    public DoubleDyeFluidEffect() {
        super();
        // Compiles the feedback shader from a raw resource and links it with the base vertex
        // shader. The handle is kept so releaseResources can delete it.
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_9_1), null);
        program = new ShaderProgram(vertexShader, fragmentShader);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Dispatches on the item title, so titles must match the ones getControls creates exactly,
        // including the upper-case VELOCITY_DISSIPATION. Resolution sliders are saved as value
        // minus one, undoing the plus one in getControls, so slider 3 becomes level 2. Titles not
        // handled here go to the base class.
        if (item.getTitle().equals("dye_resolution")) {
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader9Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), value - 1);
        }
        else if (item.getTitle().equals("sim_resolution")) {
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader9Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), value - 1);
        }
        else if (item.getTitle().equals("density_dissipation")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader9Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader9Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("pressure")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader9Settings.setPressure(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("vorticity")) {
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader9Settings.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("splat_radius")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader9Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        }
        else {
            super.onControlChanged(item);
        }
        // The flag is set after every change, whichever branch handled it, including items passed
        // to the base class.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void releaseTextures() {
        super.releaseTextures();
        // The null check lets this run before the pair exists or twice in a row. Clearing the
        // field makes a repeat call skip the release.
        if (doubleDye != null) {
            doubleDye.release();
            doubleDye = null;
        }
    }

    @Override
    protected void randomizeColor(float[] color) {
        // Picks a random hue at full saturation and half value, then cuts each channel to 15% of
        // that.
        GlUtil.hsvToRgb((float) Math.random(),
            1.0f,
            0.5f,
            color);
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    protected void createSimulationTextures() {
        // Base textures, including dye, are created first. The pair is then sized by the same
        // computeTextureSize call on settings.dyeResolution.
        super.createSimulationTextures();

        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        int type = formats.type;
        GlUtil.Size rgba16f = formats.rgba16f;
        // Linear filtering is used only when the formats report ready; otherwise sampling falls
        // back to nearest.
        int filter = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        // Both halves start cleared to transparent black, so the first feedback pass reads zeros
        // from iChannel0.
        FrameBufferTexture dye1 = new FrameBufferTexture(
            dyeSize[0],
            dyeSize[1],
            rgba16f.internalFormat,
            rgba16f.format,
            type,
            filter,
            new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        FrameBufferTexture dye2 = new FrameBufferTexture(
            dyeSize[0],
            dyeSize[1],
            rgba16f.internalFormat,
            rgba16f.format,
            type,
            filter,
            new float[]{0.0f, 0.0f, 0.0f, 0.0f});
        doubleDye = new PingPongPair(dye1, dye2);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();

        super.addMirrorControls(items);

        items.add(new ShaderControlsAdapter.IntSliderItem(
            "dye_resolution",
            R.string.fluid_quality,
            FluidShader9Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1,
            1,
            4,
            true
            )
        );

        items.add(new ShaderControlsAdapter.IntSliderItem(
            "sim_resolution",
            R.string.simulaiton_resolution,
            FluidShader9Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1,
            1,
            8,
            true
            )
        );

        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "density_dissipation",
            R.string.density_difussion,
            FluidShader9Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()),
            0.0f,
            4.0f,
            true
            )
        );


        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "VELOCITY_DISSIPATION",
            R.string.velocity_diffusion,
            FluidShader9Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()),
            0.0f,
            4.0f,
            true
            )
        );

        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "pressure",
            R.string.fluid_pressure,
            FluidShader9Settings.getPressure(FluidWallpaperApplication.getAppContext()),
            0.0f,
            1.0f,
            true
            )
        );

        items.add(new ShaderControlsAdapter.IntSliderItem(
            "vorticity",
            R.string.fluid_vorticity,
            FluidShader9Settings.getVorticity(FluidWallpaperApplication.getAppContext()),
            0,
            50,
            true
            )
        );

        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "splat_radius",
            R.string.splat_radius,
            FluidShader9Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()),
            1.0f,
            100.0f,
            true
            )
        );

        return items;
    }

    @Override
    protected void drawFrame(FrameBufferTexture target) {
        updateTimeUniform();

        program.bind();

        // iChannel0 is the previous frame (front, unit 0) and iChannel1 is the base simulation's
        // dye (unit 1). iResolution is the pair's own size, and iTime comes from updateTimeUniform
        // above.
        int width = doubleDye.front.getWidth();
        int height = doubleDye.front.getHeight();
        GLES20.glUniform1i(program.uniforms.get("iChannel0"), doubleDye.front.bind(0));
        GLES20.glUniform1i(program.uniforms.get("iChannel1"), dye.front.bind(1));
        GLES20.glUniform2f(program.uniforms.get("iResolution"), width, height);
        GLES20.glUniform1f(program.uniforms.get("iTime"), timeValues[0]);

        // Render into the back buffer, then make it the front one
        drawQuad(doubleDye.back);
        // Writing into back while reading front keeps the pass from sampling its own target. After
        // the swap, front holds the new frame, which drawFinal below depends on.
        doubleDye.swap();

        // With a target and a transparent background, blending is turned off so the output
        // replaces what is in the target. Otherwise premultiplied-alpha blending lays later draws
        // over the background. A null target always takes the blending branch.
        if (target != null && settings.transparentBackground) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glEnable(GLES20.GL_BLEND);
        }

        // The background is drawn first: a flat color when no background texture is loaded,
        // otherwise the texture copied across the target. loadAllSettings fixes that color at
        // black.
        if (backgroundTexture == null)
            drawColor(target, normalizeColor(settings.backgroundColor));
        else {
            copyProgram.bind();

            GLES20.glUniform1i(copyProgram.uniforms.get("uTexture"), backgroundTexture.bind(0));
            drawQuad(target);
        }

        // The freshly swapped front buffer is composed over the background last.
        drawFinal(doubleDye.front, target);
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidShader9Settings.getDyeScale(context);
        settings.simResolution = FluidShader9Settings.getSimScale(context);
        settings.densityDissipation = FluidShader9Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader9Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader9Settings.getPressure(context);
        settings.curlAmount = FluidShader9Settings.getVorticity(context);
        // The stored radius is on the slider's 1..100 scale, so dividing by 100 gives 0.01..1; for
        // example, 25 becomes 0.25.
        settings.splatRadius = FluidShader9Settings.getSplatRadius(context) / 100.0f;
        // Options this effect does not expose are fixed: no shading, colorful mode, bloom or
        // sunrays, and a black background color.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = false;
        settings.backgroundColor = new int[]{0,0,0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        // Base resources are released first, then this effect's program, then its fragment shader.
        super.releaseResources();

        if (program != null) {
            program.release();
            program = null;
        }

        GLES20.glDeleteShader(fragmentShader);
    }

    @Override
    public SharedPreferences getPreferences() {
        // This effect's preference store is the one behind FluidShader9Settings.
        return FluidShader9Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
