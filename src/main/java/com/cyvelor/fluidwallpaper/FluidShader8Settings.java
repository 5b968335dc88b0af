/*
 * Holds one fluid variant's settings in its own private SharedPreferences file: the shared
 * dissipation, pressure, vorticity, splat and resolution values plus an intensity value and a
 * colorful flag. There are no background or shading keys. Each accessor reaches the file through
 * getPreferences. The range-limited setters pass values through ValueClamp with the class bounds
 * before apply(), and the getters apply the same bounds on read. Defaults differ from the particle
 * settings classes: simulation index 1, pressure 0.8, vorticity 0 and splat radius 20. Resolutions
 * are kept as indexes into the two tables and read back either as the index or as the looked-up
 * size.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class FluidShader8Settings {
    /**
     * A separate file name keeps these values apart from other classes that use identical key
     * strings.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidshader8";

    static public final float DENSITY_DISSIPATION_MIN = 0;
    static public final float DENSITY_DISSIPATION_MAX = 4.0f;
    static public final float VELOCITY_DISSIPATION_MIN = 0;
    static public final float VELOCITY_DISSIPATION_MAX = 4.0f;
    static public final float PRESSURE_MIN = 0;
    static public final float PRESSURE_MAX = 1.0f;
    static public final int VORTICITY_MIN = 0;
    static public final int VORTICITY_MAX = 50;
    static public final float SPLAT_RADIUS_MIN = 1.0f;
    static public final float SPLAT_RADIUS_MAX = 100.0f;
    /**
     * Both resolution keys store table indexes, not sizes.
     */
    static public final String DYE_RESOLUTION_KEY = "dye_resolution";
    static public final String SIM_RESOLUTION_KEY = "sim_resolution";

    static public final String DENSITY_DISSIPATION_KEY = "density_dissipation";
    static public final String VELOCITY_DISSIPATION_KEY = "VELOCITY_DISSIPATION";
    static public final String PRESSURE_KEY = "pressure";
    static public final String VORTICITY_KEY = "vorticity";
    static public final String SPLAT_RADIUS_KEY = "splat_radius";
    static public final String COLORFUL_KEY = "colorful";
    static public final String INTENSITY_KEY = "intensity";
    /**
     * Intensity's lower bound is 0.01 rather than 0, unlike the other ranges in this class.
     */
    static public final float INTENSITY_MIN = 0.01f;
    static public final float INTENSITY_MAX = 1.0f;

    /**
     * Rising from 128 at index 0 to 1024 at index 3.
     */
    static public final float[] DYE_RESOLUTION_SCALES = new float[] {
            128, 256, 512, 1024
    };
    /**
     * Falling from 256 at index 0 to 32 at index 7, so a higher index means a smaller simulation
     * size.
     */
    static public final float[] SIM_RESOLUTION_SCALES = new float[] {
            256, 192, 128, 96, 64, 48, 40, 32
    };
    static public void setVorticity(Context context, int val) {
        val = ValueClamp.clampInt(val, VORTICITY_MIN, VORTICITY_MAX);
        getPreferences(context).edit().putInt(VORTICITY_KEY, val)
                .apply();
    }
    /**
     * The default index 2 corresponds to 512 in the dye table.
     */
    static public int getDyeResolution(Context context) {
        int val = getPreferences(context).getInt(DYE_RESOLUTION_KEY, 2);
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        return val;
    }
    /**
     * Duplicates the read and bounds of getDyeResolution, so the default index must match in both.
     */
    static public float getDyeScale(Context context) {
        int val = getPreferences(context).getInt(DYE_RESOLUTION_KEY, 2);
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        return DYE_RESOLUTION_SCALES[val];
    }
    static public float getSimScale(Context context) {
        // The default index here is 1, selecting 192, one step larger than the default 128 (index
        // 2) in the particle settings classes.
        int val = getPreferences(context).getInt(SIM_RESOLUTION_KEY, 1);
        val = ValueClamp.clampInt(val, 0, SIM_RESOLUTION_SCALES.length - 1);
        return SIM_RESOLUTION_SCALES[val];
    }
    /**
     * Must keep the same default index 1 as getSimScale so that the index and the size agree.
     */
    static public int getSimResolution(Context context) {
        int val = getPreferences(context).getInt(SIM_RESOLUTION_KEY, 1);
        val = ValueClamp.clampInt(val, 0, SIM_RESOLUTION_SCALES.length - 1);
        return val;
    }
    /**
     * The default 0.1 lies within the 0.01..1.0 intensity range.
     */
    static public float getIntensity(Context context) {
        float val = getPreferences(context).getFloat(INTENSITY_KEY, 0.1f);
        return ValueClamp.clampFloat(val, INTENSITY_MIN, INTENSITY_MAX);
    }
    static public void setDensityDissipation(Context context, float val) {
        val = ValueClamp.clampFloat(val, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
        getPreferences(context).edit().putFloat(DENSITY_DISSIPATION_KEY, val)
                .apply();
    }
    static public void setDyeResolution(Context context, int val) {
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        getPreferences(context).edit().putInt(DYE_RESOLUTION_KEY, val)
                .apply();
    }
    /**
     * Bounded to INTENSITY_MIN..INTENSITY_MAX (0.01..1.0) before it is stored.
     */
    static public void setIntensity(Context context, float val) {
        val = ValueClamp.clampFloat(val, INTENSITY_MIN, INTENSITY_MAX);
        getPreferences(context).edit().putFloat(INTENSITY_KEY, val)
                .apply();
    }
    static public void setPressure(Context context, float val) {
        val = ValueClamp.clampFloat(val, PRESSURE_MIN, PRESSURE_MAX);
        getPreferences(context).edit().putFloat(PRESSURE_KEY, val)
                .apply();
    }
    static public void setSimResolution(Context context, int val) {
        val = ValueClamp.clampInt(val, 0, SIM_RESOLUTION_SCALES.length - 1);
        getPreferences(context).edit().putInt(SIM_RESOLUTION_KEY, val)
                .apply();
    }
    static public void setSplatRadius(Context context, float val) {
        val = ValueClamp.clampFloat(val, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
        getPreferences(context).edit().putFloat(SPLAT_RADIUS_KEY, val)
                .apply();
    }
    static public void setVelocityDissipation(Context context, float val) {
        val = ValueClamp.clampFloat(val, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);
        getPreferences(context).edit().putFloat(VELOCITY_DISSIPATION_KEY, val)
                .apply();
    }
    static public boolean isColorful(Context context) {
        return getPreferences(context).getBoolean(COLORFUL_KEY, true);
    }
    @SuppressWarnings("unused")
    static public float getDensityDissipation(Context context) {
        float val = getPreferences(context).getFloat(DENSITY_DISSIPATION_KEY, 0.5f);
        return ValueClamp.clampFloat(val, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
    }
    @SuppressWarnings("unused")
    static public float getPressure(Context context) {
        // The default 0.8 falls within 0..1.
        float val = getPreferences(context).getFloat(PRESSURE_KEY, 0.8f);
        return ValueClamp.clampFloat(val, PRESSURE_MIN, PRESSURE_MAX);
    }
    /**
     * Called on every access. Android keeps one SharedPreferences instance per file name, so
     * repeated calls share it.
     */
    public static SharedPreferences getPreferences(Context context){
        // Using the application context resolves every Context to the same file.
        return context.getApplicationContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
    }
    static public float getSplatRadius(Context context) {
        // The default 20.0 lies within 1..100.
        float val = getPreferences(context).getFloat(SPLAT_RADIUS_KEY, 20.0f);
        return ValueClamp.clampFloat(val, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
    }
    @SuppressWarnings("unused")
    static public float getVelocityDissipation(Context context) {
        float val = getPreferences(context).getFloat(VELOCITY_DISSIPATION_KEY, 0.2f);
        return ValueClamp.clampFloat(val, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);
    }
    static public int getVorticity(Context context) {
        // The default vorticity here is 0, the bottom of the 0..50 range.
        int val = getPreferences(context).getInt(VORTICITY_KEY, 0);
        val = ValueClamp.clampInt(val, VORTICITY_MIN, VORTICITY_MAX);
        return val;
    }
    static public void setColorful(Context context, boolean val) {
        getPreferences(context).edit().putBoolean(COLORFUL_KEY, val)
                .apply();
    }
}
