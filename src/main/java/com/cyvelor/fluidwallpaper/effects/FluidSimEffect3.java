/*
 * Drives a particle fluid whose settings, colorful mode included, are kept in the
 * FluidParticle4Settings preferences that getPreferences returns. getControls builds the settings
 * list from the stored values. onControlChanged writes each edited control back under its title
 * and then raises the force-resize flag. loadAllSettings copies the stored values into the
 * inherited settings object. randomizeColor is not overridden here, so splat colors come from
 * FluidEffect13 and the colorful flag.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidParticle4Settings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * FluidEffect13's particle fluid with its settings kept in FluidParticle4Settings.
 */
public class FluidSimEffect3 extends FluidEffect13 {
    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Resolution sliders are 1-based in the UI and stored 0-based; getControls adds the 1 back.
        Context context = FluidWallpaperApplication.getAppContext();
        // Each title must match the key getControls gave its item exactly, case included. The item
        // is then cast to the type created for that key, so a key paired with another item type
        // would throw ClassCastException.
        if (item.getTitle().equals("dye_resolution")) {
            // A slider showing 3 is stored as 2.
            FluidParticle4Settings.setDyeResolution(context, ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1);
        } else if (item.getTitle().equals("sim_resolution")) {
            FluidParticle4Settings.setSimResolution(context, ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1);
        } else if (item.getTitle().equals("density_dissipation")) {
            FluidParticle4Settings.setDensityDissipation(context, ((ShaderControlsAdapter.FloatSliderItem) item).getValue());
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            FluidParticle4Settings.setVelocityDissipation(context, ((ShaderControlsAdapter.FloatSliderItem) item).getValue());
        } else if (item.getTitle().equals("pressure")) {
            FluidParticle4Settings.setPressure(context, ((ShaderControlsAdapter.FloatSliderItem) item).getValue());
        } else if (item.getTitle().equals("vorticity")) {
            FluidParticle4Settings.setVorticity(context, ((ShaderControlsAdapter.IntSliderItem) item).getValue());
        } else if (item.getTitle().equals("splat_radius")) {
            FluidParticle4Settings.setSplatRadius(context, ((ShaderControlsAdapter.FloatSliderItem) item).getValue());
        } else if (item.getTitle().equals("colorful")) {
            // The stored flag becomes settings.colorfulEnabled the next time loadAllSettings runs.
            FluidParticle4Settings.setColorful(context, ((ShaderControlsAdapter.CheckboxItem) item).isChecked());
        } else if (item.getTitle().equals("shading")) {
            FluidParticle4Settings.setShading(context, ((ShaderControlsAdapter.CheckboxItem) item).isChecked());
        } else
            super.onControlChanged(item);
        // Runs after every branch, including titles handled by super.onControlChanged.
        AppPrefs.setForceResizeFlag(context, true);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        Context context = FluidWallpaperApplication.getAppContext();
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        // There is no color item, so the list starts with the particle and mirror controls.
        super.addParticleControls(items);
        super.addMirrorControls(items);
        // Stored values 0..3 appear as 1..4; the sim slider below maps stored 0..7 to 1..8.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidParticle4Settings.getDyeResolution(context) + 1, 1, 4, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidParticle4Settings.getSimResolution(context) + 1, 1, 8, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidParticle4Settings.getDensityDissipation(context), 0f, 4f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidParticle4Settings.getVelocityDissipation(context), 0f, 4f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidParticle4Settings.getPressure(context), 0f, 1f, true));
        // Vorticity has no offset: the stored value is shown and saved as is.
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidParticle4Settings.getVorticity(context), 0, 50, true));
        // Shown 1..100 as stored; loadAllSettings divides it by 100 before it reaches the
        // simulation.
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidParticle4Settings.getSplatRadius(context), 1f, 100f, true));
        items.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, FluidParticle4Settings.isShading(context), true));
        items.add(new ShaderControlsAdapter.CheckboxItem("colorful", R.string.fluid_colorful, FluidParticle4Settings.isColorful(context), true));
        return items;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Every preference read in this class goes through this store, including the bloom and
        // sunrays values.
        return FluidParticle4Settings.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // Reads getDyeScale and getSimScale, not the 0-based indices the sliders store.
        settings.dyeResolution = FluidParticle4Settings.getDyeScale(context);
        settings.simResolution = FluidParticle4Settings.getSimScale(context);
        settings.densityDissipation = FluidParticle4Settings.getDensityDissipation(context);
        settings.velocityDissipation = FluidParticle4Settings.getVelocityDissipation(context);
        settings.pressureAmount = FluidParticle4Settings.getPressure(context);
        settings.curlAmount = FluidParticle4Settings.getVorticity(context);
        // Slider 1..100 becomes 0.01..1.0; a stored 40 gives 0.4.
        settings.splatRadius = FluidParticle4Settings.getSplatRadius(context) / 100.0f;
        settings.shadingEnabled = FluidParticle4Settings.isShading(context);
        // Unlike the other settings here, this comes from the colorful checkbox, so the user can
        // switch colorful mode on or off.
        settings.colorfulEnabled = FluidParticle4Settings.isColorful(context);
        // As in FluidEffect13: black background, bloom and sunrays off.
        settings.backgroundColor = new int[]{0, 0, 0};
        settings.bloomEnabled = false;
        // Intensity, threshold and weight are still read, with defaults 0.5, 0.5 and 1.0, so the
        // settings hold values even while bloom and sunrays are off.
        settings.bloomIntensity = WallpaperSettings.getBloomIntensity(getPreferences(), 0.5f);
        settings.bloomThreshold = WallpaperSettings.getBloomThreshold(getPreferences(), 0.5f);
        settings.sunraysEnabled = false;
        settings.sunraysWeight = WallpaperSettings.getSunraysWeight(getPreferences(), 1.0f);
    }
}
