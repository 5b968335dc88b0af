/*
 * Sets up a fluid effect whose splats all take one user-chosen color instead of a random hue, and
 * builds its list of settings controls. randomizeColor and the color control both read that color
 * through getPreferences. The simulation sliders and the shading checkbox take their current
 * values from FluidShaderSettings. The base class helpers append the mirror, bloom and background
 * controls at fixed points in the list.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.FluidScPrefs;
import com.cyvelor.fluidwallpaper.FluidShaderSettings;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ColorFluidEffect extends FluidBase {
    @Override
    protected void randomizeColor(float[] color) {
        // Every splat gets the same stored color, so nothing here is random. The packed int is
        // split by shifting out the red, green and blue bytes, and each byte is scaled to 0..1.
        // For 0xFF8000, red is 255/255 = 1.0, green is 128/255 ≈ 0.502 and blue is 0. After
        // dimming these become about 0.15, 0.075 and 0. Each product is computed in double and
        // narrowed back to float by the compound assignment.
        int fluidColor = WallpaperSettings.getFluidColor(getPreferences());
        color[0]=((fluidColor >> 16) & 0xFF)/255.0f;
        color[1]=((fluidColor >> 8) & 0xFF)/255.0f;
        color[2]=(fluidColor & 0xFF)/255.0f;

        // Dim the chosen color
        color[0] *= 0.15;
        color[1] *= 0.15;
        color[2] *= 0.15;
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        // Items keep the order in which they are added: color, mirror controls, simulation
        // sliders, shading, bloom, then background.
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();

        items.add(new ShaderControlsAdapter.ColorItem(
                        "fluid_color",
                        R.string.fluid_color,
                        WallpaperSettings.getFluidColor(getPreferences())
                )
        );

        super.addMirrorControls(items);

        // Quality sliders show the stored zero-based level plus one, so stored levels 0..3 appear
        // as 1..4 and a stored 0 shows as 1. Any code that saves the slider value has to take the
        // 1 off again.
        items.add(new ShaderControlsAdapter.IntSliderItem(
                        "dye_resolution",
                        R.string.fluid_quality,
                        FluidShaderSettings.getDyeResolution(FluidWallpaperApplication.getAppContext()) + 1,
                        1,
                        4,
                        true
                )
        );

        // Same plus-one mapping as quality, but with a wider range: stored levels 0..7 show as
        // 1..8.
        items.add(new ShaderControlsAdapter.IntSliderItem(
                        "sim_resolution",
                        R.string.simulaiton_resolution,
                        FluidShaderSettings.getSimResolution(FluidWallpaperApplication.getAppContext()) + 1,
                        1,
                        8,
                        true
                )
        );

        // The density and velocity dissipation sliders share a 0..4 range and show the stored
        // float as it is.
        items.add(new ShaderControlsAdapter.FloatSliderItem(
                        "density_dissipation",
                        R.string.density_difussion,
                        FluidShaderSettings.getDensityDissipation(FluidWallpaperApplication.getAppContext()),
                        0.0f,
                        4.0f,
                        true
                )
        );

        items.add(new ShaderControlsAdapter.FloatSliderItem(
                        "VELOCITY_DISSIPATION",
                        R.string.velocity_diffusion,
                        FluidShaderSettings.getVelocityDissipation(FluidWallpaperApplication.getAppContext()),
                        0.0f,
                        4.0f,
                        true
                )
        );

        items.add(new ShaderControlsAdapter.FloatSliderItem(
                        "pressure",
                        R.string.fluid_pressure,
                        FluidShaderSettings.getPressure(FluidWallpaperApplication.getAppContext()),
                        0.0f,
                        1.0f,
                        true
                )
        );

        items.add(new ShaderControlsAdapter.IntSliderItem(
                        "vorticity",
                        R.string.fluid_vorticity,
                        FluidShaderSettings.getVorticity(FluidWallpaperApplication.getAppContext()),
                        0,
                        50,
                        true
                )
        );

        // The radius is kept on a 1..100 scale here; the sibling effects' loadAllSettings divide
        // that scale by 100 before the simulation uses it.
        items.add(new ShaderControlsAdapter.FloatSliderItem(
                        "splat_radius",
                        R.string.splat_radius,
                        FluidShaderSettings.getSplatRadius(FluidWallpaperApplication.getAppContext()),
                        1.0f,
                        100.0f,
                        true
                )
        );

        items.add(new ShaderControlsAdapter.CheckboxItem(
                        "shading",
                        R.string.fluid_shading,
                        FluidShaderSettings.isShading(FluidWallpaperApplication.getAppContext()),
                        true
                )
        );

        super.addBloomControls(items, true);

        super.addBackgroundControls(items);

        return items;
    }

    @Override
    public SharedPreferences getPreferences() {
        // randomizeColor and the color item both go through this method, so the fluid color is
        // read from the FluidScPrefs store.
        return FluidScPrefs.getPrefs(FluidWallpaperApplication.getAppContext());
    }
}
