/*
 * Drives a particle fluid whose splats all take one color the user picks, stored with the other
 * fluid settings in the FluidParticle4SCSettings preferences that getPreferences returns.
 * getControls builds the settings list from those stored values. onControlChanged writes each
 * edited control back under its title and then raises the force-resize flag. loadAllSettings
 * copies the stored values into the inherited settings object. randomizeColor reads the store on
 * each call, so later calls see a newly stored color.
 */
package com.cyvelor.fluidwallpaper.effects;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidParticle4SCSettings;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * FluidEffect13's particle fluid with one user-picked color, its settings kept in
 * FluidParticle4SCSettings.
 */
public class DyeFluidEffect extends FluidEffect13 {
    @Override
    protected void randomizeColor(float[] color) {
        // Dimmed to 0.15 as in ColorFluidEffect; updateSplats divides by 0.15 again, so the
        // particles get the chosen color itself.
        int fluidColor = WallpaperSettings.getFluidColor(getPreferences());
        // Takes the red byte of the packed color, and the alpha bits are dropped. For 0xFF8000 the
        // three channels come out as 0.15, about 0.075 (128/255*0.15) and 0.
        color[0] = ((fluidColor >> 16) & 0xFF) / 255.0f * 0.15f;
        color[1] = ((fluidColor >> 8) & 0xFF) / 255.0f * 0.15f;
        color[2] = (fluidColor & 0xFF) / 255.0f * 0.15f;
    }

    @Override
    public void onControlChanged(ShaderControlsAdapter.ControlItem item) {
        // Resolution sliders are 1-based in the UI and stored 0-based; getControls adds the 1 back.
        Context context = FluidWallpaperApplication.getAppContext();
        // Each title must match the key getControls gave its item exactly, case included, since
        // VELOCITY_DISSIPATION is upper case. The item is then cast to the type created for that
        // key, so pairing a key with another item type would throw ClassCastException.
        if (item.getTitle().equals("dye_resolution")) {
            // A slider showing 3 is stored as 2.
            FluidParticle4SCSettings.setDyeResolution(context, ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1);
        } else if (item.getTitle().equals("sim_resolution")) {
            FluidParticle4SCSettings.setSimResolution(context, ((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1);
        } else if (item.getTitle().equals("density_dissipation")) {
            FluidParticle4SCSettings.setDensityDissipation(context, ((ShaderControlsAdapter.FloatSliderItem) item).getValue());
        } else if (item.getTitle().equals("VELOCITY_DISSIPATION")) {
            FluidParticle4SCSettings.setVelocityDissipation(context, ((ShaderControlsAdapter.FloatSliderItem) item).getValue());
        } else if (item.getTitle().equals("pressure")) {
            FluidParticle4SCSettings.setPressure(context, ((ShaderControlsAdapter.FloatSliderItem) item).getValue());
        } else if (item.getTitle().equals("vorticity")) {
            FluidParticle4SCSettings.setVorticity(context, ((ShaderControlsAdapter.IntSliderItem) item).getValue());
        } else if (item.getTitle().equals("splat_radius")) {
            FluidParticle4SCSettings.setSplatRadius(context, ((ShaderControlsAdapter.FloatSliderItem) item).getValue());
        } else if (item.getTitle().equals("shading")) {
            FluidParticle4SCSettings.setShading(context, ((ShaderControlsAdapter.CheckboxItem) item).isChecked());
        } else
            super.onControlChanged(item);
        // Runs after every branch, including titles such as fluid_color that fall through to
        // super.onControlChanged.
        AppPrefs.setForceResizeFlag(context, true);
    }

    @Override
    public List<ShaderControlsAdapter.ControlItem> getControls() {
        Context context = FluidWallpaperApplication.getAppContext();
        List<ShaderControlsAdapter.ControlItem> items = new ArrayList<>();
        // Reads the same preference store as randomizeColor, so the item shows the color the
        // splats use.
        items.add(new ShaderControlsAdapter.ColorItem("fluid_color", R.string.fluid_color, WallpaperSettings.getFluidColor(getPreferences())));
        super.addParticleControls(items);
        super.addMirrorControls(items);
        // Stored values 0..3 appear as 1..4; the sim slider below maps stored 0..7 to 1..8.
        items.add(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, FluidParticle4SCSettings.getDyeResolution(context) + 1, 1, 4, true));
        items.add(new ShaderControlsAdapter.IntSliderItem("sim_resolution", R.string.simulaiton_resolution, FluidParticle4SCSettings.getSimResolution(context) + 1, 1, 8, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("density_dissipation", R.string.density_difussion, FluidParticle4SCSettings.getDensityDissipation(context), 0f, 4f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("VELOCITY_DISSIPATION", R.string.velocity_diffusion, FluidParticle4SCSettings.getVelocityDissipation(context), 0f, 4f, true));
        items.add(new ShaderControlsAdapter.FloatSliderItem("pressure", R.string.fluid_pressure, FluidParticle4SCSettings.getPressure(context), 0f, 1f, true));
        // Vorticity has no offset: the stored value is shown and saved as is.
        items.add(new ShaderControlsAdapter.IntSliderItem("vorticity", R.string.fluid_vorticity, FluidParticle4SCSettings.getVorticity(context), 0, 50, true));
        // Shown 1..100 as stored; loadAllSettings divides it by 100 before it reaches the
        // simulation.
        items.add(new ShaderControlsAdapter.FloatSliderItem("splat_radius", R.string.splat_radius, FluidParticle4SCSettings.getSplatRadius(context), 1f, 100f, true));
        items.add(new ShaderControlsAdapter.CheckboxItem("shading", R.string.fluid_shading, FluidParticle4SCSettings.isShading(context), true));
        return items;
    }

    @Override
    public SharedPreferences getPreferences() {
        // Every preference read in this class goes through this store, including the fluid color
        // and the bloom and sunrays values.
        return FluidParticle4SCSettings.getPreferences(FluidWallpaperApplication.getAppContext());
    }

    @Override
    protected void loadAllSettings() {
        Context context = FluidWallpaperApplication.getAppContext();
        // Reads getDyeScale and getSimScale, not the 0-based indices the sliders store.
        settings.dyeResolution = FluidParticle4SCSettings.getDyeScale(context);
        settings.simResolution = FluidParticle4SCSettings.getSimScale(context);
        settings.densityDissipation = FluidParticle4SCSettings.getDensityDissipation(context);
        settings.velocityDissipation = FluidParticle4SCSettings.getVelocityDissipation(context);
        settings.pressureAmount = FluidParticle4SCSettings.getPressure(context);
        settings.curlAmount = FluidParticle4SCSettings.getVorticity(context);
        // Slider 1..100 becomes 0.01..1.0; a stored 25 gives 0.25.
        settings.splatRadius = FluidParticle4SCSettings.getSplatRadius(context) / 100.0f;
        settings.shadingEnabled = FluidParticle4SCSettings.isShading(context);
        // Colorful mode stays off, so splats only ever use the chosen fluid color. As in
        // FluidEffect13: black background, bloom and sunrays off.
        settings.colorfulEnabled = false;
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
