/*
 * Reads the fluid color preference on each generateRandomColor call and passes every channel
 * through unscaled. It also builds a control list that starts with the color picker, followed by
 * FluidEffect9's particle, quality, shading, bloom and background controls. Edits are handled by
 * the inherited onControlChanged.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.ParticleShaderPrefs;
import com.cyvelor.fluidwallpaper.ParticleShaderScPrefs;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Particle fluid effect that takes its settings from ParticleShaderScPrefs and fills every splat
 * with one user-chosen color. Fluid quality and shading are FluidEffect9's, kept in
 * ParticleShaderPrefs.
 */
public class FluidShadingEffect extends FluidEffect9 {
    @Override
    protected void generateRandomColor(float[] rgb) {
        int color = WallpaperSettings.getFluidColor(getPreferences());
        // Each byte is shifted, masked and scaled to 0..1 with no dimming: 0x3366CC gives 0.2, 0.4
        // and 0.8.
        float red = (color >> 16 & 0xff) / 255.0f;
        float green = (color >> 8 & 0xff) / 255.0f;
        float blue = (color & 0xff) / 255.0f;
        rgb[0] = red;
        rgb[1] = green;
        rgb[2] = blue;
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        List<ShaderControlsAdapter.ControlItem> controls = new ArrayList<>();

        controls.add(new ShaderControlsAdapter.ColorItem("fluid_color", R.string.fluid_color, WallpaperSettings.getFluidColor(getPreferences())));
        super.addParticleControls(controls);
        // Quality is a 1 to 4 slider over a zero-based index read from ParticleShaderPrefs, not
        // from this class's own preference store.
        controls.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, ParticleShaderPrefs.getDyeResolutionIndex(FluidWallpaperApplication.getAppContext()) + 1, 1, 4, true));
        controls.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, ParticleShaderPrefs.isShadingEnabled(FluidWallpaperApplication.getAppContext()), true));

        super.addBloomControls(controls, true);

        super.addBackgroundControls(controls);

        return controls;
    }

    @Override
    public SharedPreferences getPreferences() {
        return ParticleShaderScPrefs.getPreferences(FluidWallpaperApplication.getAppContext());
    }
}
