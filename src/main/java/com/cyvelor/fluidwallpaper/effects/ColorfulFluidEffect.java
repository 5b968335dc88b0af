/*
 * Configures and draws a fluid wallpaper effect whose parameters are stored in ShaderSettings.
 * getControls builds the sliders and the checkbox from the stored values. onControlChanged writes
 * each edit back under the same title strings and raises the force-resize flag. loadAllSettings
 * copies the stored values into the inherited settings object. The constructor compiles one
 * fragment shader and caches its uniform locations, which drawFinal uses to paint the source
 * texture onto the target, and releaseResources frees that program and shader after the base
 * class's own cleanup.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.ShaderSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColorfulFluidEffect extends FluidBase {
    /**
     * Linked program used by drawFinal; set to null once released, so a later release skips it.
     */
    protected FluidBase.ShaderProgram program;
    /**
     * Fragment shader handle, deleted on its own in releaseResources after the program is
     * released.
     */
    protected int shaderId;

    /**
     * Map from uniform name to location, read from the linked program, so drawFinal can look up
     * iResolution and iChannel0 by name.
     */
    Map<String, Integer> uniforms;

    public ColorfulFluidEffect() {
        String fragmentSource = loadShaderSource(R.raw.fsh_fluid_3);
        shaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource, null);

        // Pairs the inherited vertexShader with this fragment shader; the uniform locations are
        // read from program.program, so the program must exist first.
        program = new FluidBase.ShaderProgram(vertexShader, shaderId);
        uniforms = GlUtil.getUniformLocations(program.program);
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem controlItem) {
        // Titles match the ones given in getControls, and each branch casts to the item type
        // created there, so a title reused with another item type would throw ClassCastException.
        if (controlItem.getTitle().equals("dye_resolution")) {
            ShaderControlsAdapter.IntSliderItem il = (ShaderControlsAdapter.IntSliderItem)controlItem;
            // The slider shows 1 to 4 while ShaderSettings stores a zero-based index, so a slider
            // value of 3 is saved as index 2.
            int value = il.getValue();
            value = value - 1; // Index starts at 0
            ShaderSettings.setDyeResolutionIndex(FluidWallpaperApplication.getAppContext(), value);
        } else if (controlItem.getTitle().equals("sim_resolution")) {
            ShaderControlsAdapter.IntSliderItem il = (ShaderControlsAdapter.IntSliderItem)controlItem;
            // Same shift for the 1 to 8 slider: a value of 8 is stored as index 7.
            int value = il.getValue();
            value = value - 1; // Index starts at 0
            ShaderSettings.setSimResolutionIndex(FluidWallpaperApplication.getAppContext(), value);
        } else if (controlItem.getTitle().equals("density_dissipation")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            ShaderSettings.setDensityDissipation(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("VELOCITY_DISSIPATION")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            ShaderSettings.setVelocityDissipation(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("pressure")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            ShaderSettings.setPressure(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("vorticity")) {
            ShaderControlsAdapter.IntSliderItem il = (ShaderControlsAdapter.IntSliderItem)controlItem;
            ShaderSettings.setVorticity(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("splat_radius")) {
            ShaderControlsAdapter.FloatSliderItem il = (ShaderControlsAdapter.FloatSliderItem)controlItem;
            ShaderSettings.setSplatRadius(FluidWallpaperApplication.getAppContext(), il.getValue());
        } else if (controlItem.getTitle().equals("colorful")) {
            ShaderControlsAdapter.CheckboxItem cb = (ShaderControlsAdapter.CheckboxItem)controlItem;
            ShaderSettings.setColorful(FluidWallpaperApplication.getAppContext(), cb.isChecked());
        } else {
            // Any other title, such as the mirror controls added by addMirrorControls, is left to
            // the base class.
            super.onControlChanged(controlItem);
        }
        // Runs for every title, including those passed to super, so any control edit sets the
        // force-resize flag.
        AppPrefs.setForceResizeFlag(FluidWallpaperApplication.getAppContext(), true);
    }

    @Override
    protected void drawFinal(FrameBufferTexture source, FrameBufferTexture target) {
        // The program must be bound before the glUniform calls, because they apply to the current
        // program.
        program.bind();

        // A null target means drawing to the screen, so the surface width and height stand in for
        // the render target size.
        int rtWidth = target == null ? width : target.getWidth();
        int rtHeight = target == null ? height : target.getHeight();

        GLES20.glUniform2f(uniforms.get("iResolution"), rtWidth, rtHeight);

        // The source texture goes on unit 0, and the returned unit index is what the sampler
        // uniform receives.
        GLES20.glUniform1i(uniforms.get("iChannel0"), source.bind(0));

        drawQuad(target);
    }

    @Override
    protected void randomizeColor(float[] rgb) {
        // rgb is used as a tmp RGB array
        GlUtil.hsvToRgb((float)Math.random(), 1.0f, 0.5f, rgb);
        // Each channel is cut to 15 percent, so a channel of 0.5 becomes 0.075.
        rgb[0] *= 0.15;
        rgb[1] *= 0.15;
        rgb[2] *= 0.15;
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        // Mirror controls come first in the list, ahead of the fluid sliders.
        super.addMirrorControls(controls);

        // Stored indices are shown one-based, the inverse of the minus-one in onControlChanged:
        // index 0 appears as 1 on the 1 to 4 slider.
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, ShaderSettings.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, ShaderSettings.getSimResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 8, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, ShaderSettings.getDensityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, ShaderSettings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()), 0.0f, 4.0f, true));
        controls.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, ShaderSettings.getPressure(FluidWallpaperApplication.getAppContext()), 0.0f, 1.0f, true));
        controls.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, ShaderSettings.getVorticity(FluidWallpaperApplication.getAppContext()), 0, 50, true));
        // Splat radius is edited on a 1 to 100 scale and divided by 100 in loadAllSettings.
        controls.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, ShaderSettings.getSplatRadius(FluidWallpaperApplication.getAppContext()), 1.0f, 100.0f, true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, ShaderSettings.isColorful(FluidWallpaperApplication.getAppContext()), true));

        return controls;
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // dyeResolution and simResolution come from getters that are separate from the index
        // getters the sliders use.
        settings.dyeResolution = ShaderSettings.getDyeResolution(context);
        settings.simResolution = ShaderSettings.getSimResolution(context);

        settings.densityDissipation = ShaderSettings.getDensityDissipation(context);
        settings.velocityDissipation = ShaderSettings.getVelocityDissipation(context);
        settings.pressureAmount = ShaderSettings.getPressure(context);
        settings.curlAmount = ShaderSettings.getVorticity(context);
        // Converts from the slider scale to the simulation scale: a stored 25 gives 0.25, and the
        // slider range of 1 to 100 maps to 0.01 to 1.0.
        settings.splatRadius = ShaderSettings.getSplatRadius(context) / 100.0f;
        // Shading, bloom and sunrays are forced off and the background is fixed to black whatever
        // is stored; only colorfulEnabled follows a preference.
        settings.shadingEnabled = false;
        settings.colorfulEnabled = ShaderSettings.isColorful(context);

        settings.backgroundColor = new int[] {0,0,0};
        settings.bloomEnabled = false;
        settings.sunraysEnabled = false;
    }

    @Override
    public void releaseResources() {
        // Base resources are released first; the program is then released and nulled so a repeated
        // call skips it.
        super.releaseResources();
        if (program != null) {
            program.release();
            program = null;
        }

        // The shader is deleted on every call, even when the program was already null.
        GLES20.glDeleteShader(shaderId);
    }

    @Override
    public SharedPreferences getPreferences() {
        // Returns the same ShaderSettings store that the getters and setters above use with the
        // application context.
        return ShaderSettings.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
