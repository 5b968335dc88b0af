/*
 * Runs a fluid effect that passes the base simulation's dye through an extra fragment shader each
 * frame, writing into a single texture, dye2, which is then drawn over the background. The pass
 * reads the simulated dye, time and a movement intensity, and never its own earlier output, so one
 * texture is enough. Settings go through FluidShader8Settings: getControls shows them,
 * onControlChanged stores them, and loadAllSettings copies them into the shared settings and the
 * intensity field. createSimulationTextures makes dye2 and releaseTextures deletes it, so
 * drawFrame needs a create call first.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.FluidShader8Settings;
import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;

public class DyeFluidEffect3 extends FluidBase {

    /**
     * Target of the extra pass, sized by computeTextureSize on the dye resolution. It is null
     * before createSimulationTextures and after releaseTextures.
     */
    FrameBufferTexture dye2;
    /**
     * Movement intensity as a fraction in 0.01..1. It is set only in loadAllSettings and sent to
     * the shader every frame, so a slider change reaches the shader only after settings are
     * reloaded.
     */
    float intensity;
    protected int fragmentShader;
    protected ShaderProgram program;

    public DyeFluidEffect3() {
        super();
        // Compiles the extra-pass shader from a raw resource and links it with the base vertex
        // shader. The handle is kept so releaseResources can delete it.
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSource(R.raw.fsh_fluid_8), null);
        program = new ShaderProgram(vertexShader, fragmentShader);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Dispatches on the item title, so titles must match getControls exactly, including
        // VELOCITY_DISSIPATION. Resolution sliders are saved as value minus one, undoing the plus
        // one shown in getControls. Titles not handled here go to the base class.
        if (item.getTitle().equals("dye_resolution")) {
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader8Settings.setDyeResolution(FluidWallpaperApplication.getAppContext(), value - 1);
        }
        else if (item.getTitle().equals("sim_resolution")) {
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader8Settings.setSimResolution(FluidWallpaperApplication.getAppContext(), value - 1);
        }
        else if (item.getTitle().equals("density_dissipation")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader8Settings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader8Settings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("pressure")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader8Settings.setPressure(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("vorticity")) {
            int value = ((ShaderControlsAdapter.IntSliderItem) item).getValue();
            FluidShader8Settings.setVorticity(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("splat_radius")) {
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue();
            FluidShader8Settings.setSplatRadius(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("colorful")) {
            // The colorful control is a checkbox, so the item is cast to CheckboxItem; a different
            // item type carrying this title would throw ClassCastException.
            boolean value = ((ShaderControlsAdapter.CheckboxItem) item).isChecked();
            FluidShader8Settings.setColorful(FluidWallpaperApplication.getAppContext(), value);
        }
        else if (item.getTitle().equals("intensity")) {
            // The slider runs 1..100 but is stored as a fraction: slider 40 is saved as 0.4, and
            // getControls multiplies by 100 to show 40 again.
            float value = ((ShaderControlsAdapter.FloatSliderItem) item).getValue() / 100.0f;
            FluidShader8Settings.setIntensity(FluidWallpaperApplication.getAppContext(), value);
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

        // The null check lets this run before dye2 exists or twice in a row; clearing the field
        // makes the repeat call skip the delete.
        if (dye2 != null) {
            dye2.deleteTexture();
            dye2 = null;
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
        // Base textures, including dye, are created first, so dye.front exists when drawFrame
        // samples it.
        super.createSimulationTextures();

        int[] dyeSize = computeTextureSize(settings.dyeResolution);
        int type = formats.type;
        GlUtil.Size rgba16f = formats.rgba16f;
        // Linear filtering is used only when the formats report ready; otherwise sampling falls
        // back to nearest.
        int filter = formats.ready ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

        // Cleared to transparent black. A single texture is enough because the pass never samples
        // dye2 itself.
        dye2 = new FrameBufferTexture(
            dyeSize[0],
            dyeSize[1],
            rgba16f.internalFormat,
            rgba16f.format,
            type,
            filter,
            new float[]{0.0f, 0.0f, 0.0f, 0.0f});
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();

        super.addMirrorControls(items);

        // Quality and simulation-resolution sliders show the stored zero-based level plus one:
        // 0..3 appears as 1..4, and 0..7 as 1..8.
        items.add(new ShaderControlsAdapter.IntSliderItem(
            "dye_resolution",
            R.string.fluid_quality,
                 FluidShader8Settings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1,
                 1,
                 4,
                 true
           )
        );

        items.add(new ShaderControlsAdapter.IntSliderItem(
            "sim_resolution",
            R.string.simulaiton_resolution,
                 FluidShader8Settings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1,
                 1,
                 8,
                 true
            )
        );


        // Shows the stored fraction times 100, the inverse of the division in onControlChanged; a
        // stored 0.25 appears as 25.
        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "intensity",
            R.string.movement_intensity,
                 FluidShader8Settings.getIntensity(FluidWallpaperApplication.getAppContext()) * 100.0f,
                 1.0f,
                 100.0f,
                 true
            )
        );

        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "density_dissipation",
            R.string.density_difussion,
                 FluidShader8Settings.getDensityDissipation(FluidWallpaperApplication.getAppContext()),
                 0.0f,
                 4.0f,
                 true
            )
        );


        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "VELOCITY_DISSIPATION",
            R.string.velocity_diffusion,
                 FluidShader8Settings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()),
                 0.0f,
                 4.0f,
                 true
            )
        );

        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "pressure",
            R.string.fluid_pressure,
                 FluidShader8Settings.getPressure(FluidWallpaperApplication.getAppContext()),
                 0.0f,
                 1.0f,
                 true
            )
        );

        items.add(new ShaderControlsAdapter.IntSliderItem(
            "vorticity",
            R.string.fluid_vorticity,
                 FluidShader8Settings.getVorticity(FluidWallpaperApplication.getAppContext()),
                 0,
                 50,
                 true
            )
        );

        items.add(new ShaderControlsAdapter.FloatSliderItem(
            "splat_radius",
            R.string.splat_radius,
                 FluidShader8Settings.getSplatRadius(FluidWallpaperApplication.getAppContext()),
                 1.0f,
                 100.0f,
                 true
            )
        );

        // The same stored value feeds settings.colorfulEnabled in loadAllSettings, so this
        // checkbox is the one simulation flag that is not forced off.
        items.add(new ShaderControlsAdapter.CheckboxItem(
            "colorful",
            R.string.fluid_colorful,
                 FluidShader8Settings.isColorful(FluidWallpaperApplication.getAppContext()),
                true
            )
        );

        return items;
    }

    @Override
    protected void drawFrame(FrameBufferTexture target) {
        updateTimeUniform();

        program.bind();

        // iResolution takes dye2's size, and iChannel0 is the simulated dye on texture unit 0.
        int width = dye2.getWidth();
        int height = dye2.getHeight();
        GLES20.glUniform1i(program.uniforms.get("iChannel0"), dye.front.bind(0));
        GLES20.glUniform1f(program.uniforms.get("iTime"), timeValues[0]);
        GLES20.glUniform2f(program.uniforms.get("iResolution"), width, height);
        GLES20.glUniform1f(program.uniforms.get("intensity"), intensity);

        // The extra pass renders into dye2 before the target is touched, so dye2 is the only
        // intermediate image.
        drawQuad(dye2);

        // With a target and a transparent background, blending is turned off so the output
        // replaces what is in the target. Otherwise premultiplied-alpha blending lays later draws
        // over the background. A null target always blends.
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


        // dye2 is composed over the background last.
        drawFinal(dye2, target);
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        settings.dyeResolution = FluidShader8Settings.getDyeScale(context);
        settings.simResolution = FluidShader8Settings.getSimScale(context);
        settings.densityDissipation = FluidShader8Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidShader8Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidShader8Settings.getPressure(context);
        settings.curlAmount = FluidShader8Settings.getVorticity(context);
        // The stored radius is on the slider's 1..100 scale, so dividing by 100 gives 0.01..1; for
        // example, 50 becomes 0.5.
        settings.splatRadius = FluidShader8Settings.getSplatRadius(context) / 100.0f;
        settings.shadingEnabled = false;
        settings.colorfulEnabled = FluidShader8Settings.isColorful(context);
        settings.backgroundColor = new int[]{0,0,0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;

        // The intensity fraction is read once here and reused by every drawFrame until the next
        // reload.
        intensity = FluidShader8Settings.getIntensity(context);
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
        // This effect's preference store is the one behind FluidShader8Settings.
        return FluidShader8Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
