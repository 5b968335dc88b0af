/*
 * Persists a smaller set of fluid settings in a private SharedPreferences file: density and
 * velocity dissipation, pressure, vorticity, splat radius and the two resolution indexes, with no
 * flags, color or background. Each accessor goes through getPreferences. Setters pass values
 * through ValueClamp with the class bounds before apply(), and getters repeat those bounds on
 * read. Its defaults are simulation index 1, density dissipation 0.2, pressure 0.8, splat radius
 * 25 and vorticity 44. Resolution indexes are read back either raw or mapped through the scale
 * tables.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class FluidShader9Settings {
    /**
     * Its own file name keeps these values apart from the other settings classes that reuse the
     * same keys.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidshader9";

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
     * Both hold table indexes rather than sizes.
     */
    static public final String DYE_RESOLUTION_KEY = "dye_resolution";
    static public final String SIM_RESOLUTION_KEY = "sim_resolution";
    static public final String DENSITY_DISSIPATION_KEY = "density_dissipation";
    static public final String VELOCITY_DISSIPATION_KEY = "VELOCITY_DISSIPATION";
    static public final String PRESSURE_KEY = "pressure";
    static public final String VORTICITY_KEY = "vorticity";
    static public final String SPLAT_RADIUS_KEY = "splat_radius";

    /**
     * Ascending: index 0 gives 128 and index 3 gives 1024.
     */
    static public final float[] DYE_RESOLUTION_SCALES = new float[] {
            128, 256, 512, 1024
    };
    /**
     * Descending: index 0 gives 256 and index 7 gives 32.
     */
    static public final float[] SIM_RESOLUTION_SCALES = new float[] {
            256, 192, 128, 96, 64, 48, 40, 32
    };
    static public void setVorticity(Context context, int val) {
        val = ValueClamp.clampInt(val, VORTICITY_MIN, VORTICITY_MAX);
        getPreferences(context).edit().putInt(VORTICITY_KEY, val)
                .apply();
    }
    static public int getDyeResolution(Context context) {
        int val = getPreferences(context).getInt(DYE_RESOLUTION_KEY, 2);
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        return val;
    }
    /**
     * Reads the index independently of getDyeResolution. The shared default 2 selects 512.
     */
    static public float getDyeScale(Context context) {
        int val = getPreferences(context).getInt(DYE_RESOLUTION_KEY, 2);
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        return DYE_RESOLUTION_SCALES[val];
    }
    /**
     * The default index 1 selects 192. It must stay equal to the default in getSimResolution.
     */
    static public float getSimScale(Context context) {
        int val = getPreferences(context).getInt(SIM_RESOLUTION_KEY, 1);
        val = ValueClamp.clampInt(val, 0, SIM_RESOLUTION_SCALES.length - 1);
        return SIM_RESOLUTION_SCALES[val];
    }
    static public int getSimResolution(Context context) {
        int val = getPreferences(context).getInt(SIM_RESOLUTION_KEY, 1);
        val = ValueClamp.clampInt(val, 0, SIM_RESOLUTION_SCALES.length - 1);
        return val;
    }
    static public void setDensityDissipation(Context context, float val) {
        val = ValueClamp.clampFloat(val, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
        getPreferences(context).edit().putFloat(DENSITY_DISSIPATION_KEY, val)
                .apply();
    }
    /**
     * Limited to 0..3, the four positions of the dye table.
     */
    static public void setDyeResolution(Context context, int val) {
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        getPreferences(context).edit().putInt(DYE_RESOLUTION_KEY, val)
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
    @SuppressWarnings("unused")
    static public float getDensityDissipation(Context context) {
        // The default 0.2 is lower than the 0.5 used in the other fluid shader settings class.
        float val = getPreferences(context).getFloat(DENSITY_DISSIPATION_KEY, 0.2f);
        return ValueClamp.clampFloat(val, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
    }
    @SuppressWarnings("unused")
    static public float getPressure(Context context) {
        float val = getPreferences(context).getFloat(PRESSURE_KEY, 0.8f);
        return ValueClamp.clampFloat(val, PRESSURE_MIN, PRESSURE_MAX);
    }
    /**
     * Every accessor calls this each time. Android caches SharedPreferences per file name, so the
     * same instance comes back.
     */
    public static SharedPreferences getPreferences(Context context){
        // The application context makes all callers share the same file.
        return context.getApplicationContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
    }
    static public float getSplatRadius(Context context) {
        // The default 25.0 falls within 1..100.
        float val = getPreferences(context).getFloat(SPLAT_RADIUS_KEY, 25.0f);
        return ValueClamp.clampFloat(val, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
    }
    static public float getVelocityDissipation(Context context) {
        float val = getPreferences(context).getFloat(VELOCITY_DISSIPATION_KEY, 0.2f);
        return ValueClamp.clampFloat(val, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);
    }
    static public int getVorticity(Context context) {
        // The default 44 sits near the top of the 0..50 range, far above the 0 default of the
        // other fluid shader settings class.
        int val = getPreferences(context).getInt(VORTICITY_KEY, 44);
        val = ValueClamp.clampInt(val, VORTICITY_MIN, VORTICITY_MAX);
        return val;
    }
}
