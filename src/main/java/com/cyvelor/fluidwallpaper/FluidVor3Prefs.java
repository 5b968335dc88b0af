/*
 * Keeps one fluid effect's settings in a private SharedPreferences file, with clamped numeric
 * values, resolution indexes and a colorful flag, but no shading or background entries. Setters
 * clamp before writing and getters clamp after reading, so callers always receive values within
 * the MIN/MAX constants. Several defaults here sit at the edge of their range: velocity
 * dissipation and splat radius at their maximums, vorticity at its minimum and sim resolution at
 * the last table entry. All writes use apply(), which updates memory at once and disk later.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stateless static accessors; the preferences file holds every value.
 */
public class FluidVor3Prefs {
    /**
     * Density and velocity dissipation both lie in [0, 4].
     */
    public static final float DENSITY_DISSIPATION_MAX = 4f;
    public static final float DENSITY_DISSIPATION_MIN = 0f;
    public static final float VELOCITY_DISSIPATION_MAX = 4f;
    public static final float VELOCITY_DISSIPATION_MIN = 0f;
    /**
     * Splat radius range is [1, 100], and its default below equals the upper bound.
     */
    public static final float SPLAT_RADIUS_MIN = 1f;
    public static final float PRESSURE_MIN = 0f;
    /**
     * Vorticity is an int in [0, 50], and its default below equals the lower bound.
     */
    public static final int VORTICITY_MAX = 50;
    public static final int VORTICITY_MIN = 0;
    public static final float SPLAT_RADIUS_MAX = 100f;
    public static final float PRESSURE_MAX = 1f;

    /**
     * The file name keeps these entries apart from classes that use the same key strings.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidvor3shader";

    // Key constants for SharedPreferences
    public static final String DYE_RESOLUTION_KEY = "dye_resolution";

    /**
     * Ascending dye sizes indexed by the saved dye index.
     */
    public static final float[] DYE_RESOLUTION_VALUES = {128f, 256f, 512f, 1024f};
    /**
     * Descending sim sizes, so the highest index, 7, gives the smallest size.
     */
    public static final float[] SIM_RESOLUTION_VALUES = {256f, 192f, 128f, 96f, 64f, 48f, 40f, 32f};

    /**
     * Clamps before writing, so setVorticity(99) stores 50.
     */
    public static void setVorticity(Context context, int value) {
        getPreferences(context).edit().putInt(VORTICITY_KEY, ValueClamp.clampInt(value, VORTICITY_MIN, VORTICITY_MAX)).apply();
    }

    public static final String SIM_RESOLUTION_KEY = "sim_resolution";
    public static final String DENSITY_DISSIPATION_KEY = "density_dissipation";

    public static final String VELOCITY_DISSIPATION_KEY = "VELOCITY_DISSIPATION";

    public static final String PRESSURE_KEY = "pressure";

    public static final String VORTICITY_KEY = "vorticity";

    public static final String SPLAT_RADIUS_KEY = "splat_radius";

    public static final String COLORFUL_KEY = "colorful";

    /**
     * Returns an index, not a size.
     */
    public static int getDyeResolution(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int defaultIndex = 2; // Index for 512
        int index = prefs.getInt(DYE_RESOLUTION_KEY, defaultIndex);
        // A stored 6 is read as 3, mapping to 1024.
        index = ValueClamp.clampInt(index, 0, DYE_RESOLUTION_VALUES.length - 1);
        return index;
    }

    public static void setDyeResolution(Context context, int index) {
        // Input -2 is stored as 0.
        index = ValueClamp.clampInt(index, 0, DYE_RESOLUTION_VALUES.length - 1);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(DYE_RESOLUTION_KEY, index).apply();
    }

    public static float getDyeResolutionValue(Context context) {
        int index = getDyeResolution(context);
        // No bounds check is needed, since getDyeResolution already limits the index to 0..3.
        return DYE_RESOLUTION_VALUES[index];
    }

    public static int getSimResolution(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The last entry of the table, so an unset effect starts at the smallest sim size.
        int defaultIndex = 7; // Index for 32
        int index = prefs.getInt(SIM_RESOLUTION_KEY, defaultIndex);
        // Held to 0..7; a stored 12 reads as 7.
        index = ValueClamp.clampInt(index, 0, SIM_RESOLUTION_VALUES.length - 1);
        return index;
    }

    public static void setSimResolution(Context context, int index) {
        index = ValueClamp.clampInt(index, 0, SIM_RESOLUTION_VALUES.length - 1);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(SIM_RESOLUTION_KEY, index).apply();
    }

    public static float getSimResolutionValue(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Uses its own default index, kept equal to the one of getSimResolution
        int defaultIndex = 7; // Index for 32
        // With nothing stored this returns 32, matching index 7 reported by getSimResolution.
        // Once an index has been saved, both read the same one.
        int index = prefs.getInt(SIM_RESOLUTION_KEY, defaultIndex);
        index = ValueClamp.clampInt(index, 0, SIM_RESOLUTION_VALUES.length - 1);
        // A saved 3 yields 96; a saved 20 clamps to 7 and yields 32.
        return SIM_RESOLUTION_VALUES[index];
    }

    public static float getDensityDissipation(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Default 0.5 when unset. getFloat throws ClassCastException if the key holds another
        // type.
        float defVal = 0.5f;
        float value = prefs.getFloat(DENSITY_DISSIPATION_KEY, defVal);
        value = ValueClamp.clampFloat(value, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
        return value;
    }

    public static void setDensityDissipation(Context context, float value) {
        value = ValueClamp.clampFloat(value, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putFloat(DENSITY_DISSIPATION_KEY, value).apply();
    }

    public static float getVelocityDissipation(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Default 4, the top of the range.
        float defVal = 4.f;
        float value = prefs.getFloat(VELOCITY_DISSIPATION_KEY, defVal);
        value = ValueClamp.clampFloat(value, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);
        return value;
    }

    public static void setVelocityDissipation(Context context, float value) {
        value = ValueClamp.clampFloat(value, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putFloat(VELOCITY_DISSIPATION_KEY, value).apply();
    }

    public static float getPressure(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Default 0.8, inside [0, 1].
        float defVal = 0.8f;
        float value = prefs.getFloat(PRESSURE_KEY, defVal);
        value = ValueClamp.clampFloat(value, PRESSURE_MIN, PRESSURE_MAX);
        return value;
    }

    public static void setPressure(Context context, float value) {
        value = ValueClamp.clampFloat(value, PRESSURE_MIN, PRESSURE_MAX);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putFloat(PRESSURE_KEY, value).apply();
    }

    public static int getVorticity(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Default 0, the bottom of the range. The key is read with getInt, so it must only be
        // written as an int.
        int defVal = 0;
        int value = prefs.getInt(VORTICITY_KEY, defVal);
        value = ValueClamp.clampInt(value, VORTICITY_MIN, VORTICITY_MAX);
        return value;
    }

    public static float getSplatRadius(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Default 100, the top of the range; a stored 150 also reads back as 100.
        float defVal = 100f;
        float value = prefs.getFloat(SPLAT_RADIUS_KEY, defVal);
        value = ValueClamp.clampFloat(value, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
        return value;
    }

    public static void setSplatRadius(Context context, float value) {
        value = ValueClamp.clampFloat(value, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putFloat(SPLAT_RADIUS_KEY, value).apply();
    }

    public static boolean isColorful(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // True unless setColorful(false) has been stored.
        return prefs.getBoolean(COLORFUL_KEY, true);
    }

    public static void setColorful(Context context, boolean colorful) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(COLORFUL_KEY, colorful).apply();
    }

    /**
     * Public access to the raw store. MODE_PRIVATE keeps it to this app, and the application
     * context yields the same store for any Context passed.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
