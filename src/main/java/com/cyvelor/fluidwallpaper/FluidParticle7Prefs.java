/*
 * Stores the tuning values of one fluid effect in a private SharedPreferences file named by
 * PREFS_NAME, using static get/set pairs that all go through getPreferences. Numeric settings are
 * clamped when written and again when read. A getter therefore returns a value inside the MIN/MAX
 * constants even if the stored number got there some other way. The two resolutions are saved as
 * indexes into DYE_RESOLUTION_VALUES and SIM_RESOLUTION_VALUES, and only the ...Value getters turn
 * them into sizes. Setters commit with apply(), so the in-memory value changes at once and the
 * disk write follows later.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Keeps no state of its own: every value lives in the preferences file, so all methods are static
 * and take a Context only to reach that file.
 */
public class FluidParticle7Prefs {
    /**
     * Density and velocity dissipation share the range [0, 4], so a stored 5.5 reads back as 4.0.
     */
    public static final float DENSITY_DISSIPATION_MAX = 4f;
    public static final float DENSITY_DISSIPATION_MIN = 0f;
    public static final float VELOCITY_DISSIPATION_MAX = 4f;
    public static final float VELOCITY_DISSIPATION_MIN = 0f;
    /**
     * Splat radius is held to [1, 100], so setSplatRadius(0) stores 1.
     */
    public static final float SPLAT_RADIUS_MIN = 1f;
    /**
     * Pressure is held to [0, 1]; its upper bound is declared a few lines down.
     */
    public static final float PRESSURE_MIN = 0f;
    /**
     * Vorticity is an int in [0, 50], so setVorticity(80) stores 50.
     */
    public static final int VORTICITY_MAX = 50;
    public static final int VORTICITY_MIN = 0;
    public static final float SPLAT_RADIUS_MAX = 100f;
    public static final float PRESSURE_MAX = 1f;

    /**
     * Each class has its own file name, which keeps these entries apart from classes that use the
     * same key strings.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidparticle7shader";

    // Key constants for SharedPreferences
    public static final String DYE_RESOLUTION_KEY = "dye_resolution";

    /**
     * Indexed by the value saved under DYE_RESOLUTION_KEY. The entries ascend, so a higher saved
     * index gives a larger size.
     */
    public static final float[] DYE_RESOLUTION_VALUES = {128f, 256f, 512f, 1024f};
    /**
     * The entries descend, so a higher saved index gives a smaller size: index 0 is 256 and index
     * 7 is 32.
     */
    public static final float[] SIM_RESOLUTION_VALUES = {256f, 192f, 128f, 96f, 64f, 48f, 40f, 32f};

    /**
     * Clamps before writing, so setVorticity(-3) stores 0.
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

    public static final String SHADING_KEY = "shading";

    public static final String COLORFUL_KEY = "colorful";

    /**
     * These keys are private, unlike the others, so the background entries are reached only
     * through the methods of this class.
     */
    private static final String BACKGROUND_URI_KEY = "BACKGROUND_URI";
    private static final String IS_BACKGROUND_PATH_KEY = "IS_BACKGROUND_PATH";
    private static final String BACKGROUND_COLOR_KEY = "background_color";

    /**
     * Returns the index into DYE_RESOLUTION_VALUES, not the size; getDyeResolutionValue does the
     * mapping.
     */
    public static int getDyeResolution(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int defaultIndex = 2; // Index for 512
        int index = prefs.getInt(DYE_RESOLUTION_KEY, defaultIndex);
        // The read-side clamp covers indexes written straight through getPreferences: a stored 9
        // becomes 3, which maps to 1024.
        index = ValueClamp.clampInt(index, 0, DYE_RESOLUTION_VALUES.length - 1);
        return index;
    }

    public static void setDyeResolution(Context context, int index) {
        // Pins out-of-range input to the ends of the table, so -1 is stored as 0 and 10 as 3.
        index = ValueClamp.clampInt(index, 0, DYE_RESOLUTION_VALUES.length - 1);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(DYE_RESOLUTION_KEY, index).apply();
    }

    public static float getDyeResolutionValue(Context context) {
        int index = getDyeResolution(context);
        // Needs no bounds check, because getDyeResolution has already limited the index to 0..3.
        return DYE_RESOLUTION_VALUES[index];
    }

    public static int getSimResolution(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int defaultIndex = 2; // Index for 128
        int index = prefs.getInt(SIM_RESOLUTION_KEY, defaultIndex);
        // The table has eight entries, so the index is held to 0..7 and a stored 12 becomes 7.
        index = ValueClamp.clampInt(index, 0, SIM_RESOLUTION_VALUES.length - 1);
        return index;
    }

    public static void setSimResolution(Context context, int index) {
        index = ValueClamp.clampInt(index, 0, SIM_RESOLUTION_VALUES.length - 1);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(SIM_RESOLUTION_KEY, index).apply();
    }

    public static float getSimResolutionValue(Context context) {
        int index = getSimResolution(context);
        // A saved 5 yields 48.
        return SIM_RESOLUTION_VALUES[index];
    }

    public static float getDensityDissipation(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Used only when the key is absent. getFloat throws ClassCastException if the key holds a
        // value of another type.
        float defVal = 2.0f;
        float value = prefs.getFloat(DENSITY_DISSIPATION_KEY, defVal);
        value = ValueClamp.clampFloat(value, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
        return value;
    }

    public static void setDensityDissipation(Context context, float value) {
        // setDensityDissipation(9) stores 4, so this path never writes an out-of-range value.
        value = ValueClamp.clampFloat(value, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putFloat(DENSITY_DISSIPATION_KEY, value).apply();
    }

    public static float getVelocityDissipation(Context context) {
        SharedPreferences prefs = getPreferences(context);
        float defVal = 0.2f;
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
        float defVal = 0.3f;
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
        // Default 15 when unset. The key is read with getInt, so it must only ever be written as
        // an int, which setVorticity does.
        int defVal = 15;
        int value = prefs.getInt(VORTICITY_KEY, defVal);
        value = ValueClamp.clampInt(value, VORTICITY_MIN, VORTICITY_MAX);
        return value;
    }

    public static float getSplatRadius(Context context) {
        SharedPreferences prefs = getPreferences(context);
        float defVal = 10f;
        float value = prefs.getFloat(SPLAT_RADIUS_KEY, defVal);
        value = ValueClamp.clampFloat(value, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
        return value;
    }

    public static void setSplatRadius(Context context, float value) {
        value = ValueClamp.clampFloat(value, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putFloat(SPLAT_RADIUS_KEY, value).apply();
    }

    public static boolean isShading(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Off unless setShading(true) has been stored.
        return prefs.getBoolean(SHADING_KEY, false);
    }

    public static int getBackgroundColor(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Any int is a valid ARGB color, so nothing is clamped; Color.BLACK is returned when
        // unset.
        return prefs.getInt(BACKGROUND_COLOR_KEY, Color.BLACK);
    }

    /**
     * The flag and the URI are separate keys, and setting one never changes the other.
     */
    public static boolean isBackgroundPath(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(IS_BACKGROUND_PATH_KEY, false);
    }

    /**
     * Returns null when no URI has been saved, so callers must check for null before using it.
     */
    public static String getBackgroundUri(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(BACKGROUND_URI_KEY, null);
    }

    public static boolean isColorful(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Defaults to true, while the shading and background-path flags default to false.
        return prefs.getBoolean(COLORFUL_KEY, true);
    }

    public static void setBackgroundColor(Context context, int color) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(BACKGROUND_COLOR_KEY, color).apply();
    }

    public static void setBackgroundUri(Context context, String uri) {
        SharedPreferences prefs = getPreferences(context);
        // Passing null to putString removes the key, so getBackgroundUri returns null afterwards.
        prefs.edit().putString(BACKGROUND_URI_KEY, uri).apply();
    }

    public static void setColorful(Context context, boolean colorful) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(COLORFUL_KEY, colorful).apply();
    }

    public static void setBackgroundPath(Context context, boolean backgroundPath) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(IS_BACKGROUND_PATH_KEY, backgroundPath).apply();
    }

    public static void setShading(Context context, boolean shading) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(SHADING_KEY, shading).apply();
    }

    /**
     * Public so other code can reach the raw store. MODE_PRIVATE limits the file to this app, and
     * the application context gives the same store whichever Context is passed.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
