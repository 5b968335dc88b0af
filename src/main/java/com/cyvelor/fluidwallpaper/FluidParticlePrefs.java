/*
 * Persists the fluid-particle effect's simulation settings in one private SharedPreferences file
 * and reads them back with defaults. Ranged numbers are clamped twice: once by the setter before
 * writing and again by the getter after reading. A stale or hand-edited stored value therefore
 * still comes back inside the MIN/MAX constants. Resolutions are stored as indexes into the size
 * tables, and the resolution getters turn an index into a size. Colors, the background URI and the
 * boolean flags are stored as given, and every write uses apply(), which updates the in-memory
 * copy at once and saves to disk in the background.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class FluidParticlePrefs {
    /**
     * Each settings class uses its own file name, so the same key strings in another class do not
     * overwrite these values.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidparticleshader";

    // Keys
    public static final String DYE_RESOLUTION_KEY = "dye_resolution";
    public static final String SIM_RESOLUTION_KEY = "sim_resolution";
    public static final String DENSITY_DISSIPATION_KEY = "density_dissipation";
    public static final String VELOCITY_DISSIPATION_KEY = "VELOCITY_DISSIPATION";
    public static final String PRESSURE_KEY = "pressure";
    public static final String VORTICITY_KEY = "vorticity";
    public static final String SPLAT_RADIUS_KEY = "splat_radius";
    public static final String SHADING_KEY = "shading";
    public static final String COLORFUL_KEY = "colorful";
    private static final String BACKGROUND_URI_KEY = "BACKGROUND_URI";
    private static final String IS_BACKGROUND_PATH_KEY = "IS_BACKGROUND_PATH";
    private static final String BACKGROUND_COLOR_KEY = "background_color";

    /**
     * Bounds shared by the setters and getters below; changing one changes both what can be saved
     * and what can be read.
     */
    public static final float DENSITY_MIN = 0f, DENSITY_MAX = 4f;
    public static final float VELOCITY_MIN = 0f, VELOCITY_MAX = 4f;
    public static final float PRESSURE_MIN = 0, PRESSURE_MAX = 1f;
    public static final int VORTICITY_MIN = 0, VORTICITY_MAX = 50;
    public static final float SPLAT_RADIUS_MIN = 1f, SPLAT_RADIUS_MAX = 100f;

    public static final float[] DYE_RESOLUTION_SIZES = {128f, 256f, 512f, 1024f};
    /**
     * Sizes run from largest to smallest, so a higher index gives a coarser simulation grid;
     * indexes 0 to 7 match the clamp bounds used below.
     */
    public static final float[] SIM_RESOLUTION_SIZES = {256f, 192f, 128f, 96f, 64f, 48f, 40f, 32f};

    public static int getDyeResolutionIndex(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2), 0, 3);
    }
    /**
     * Example: with nothing saved the index defaults to 2 and the result is 512; a stored 9 is
     * clamped to 3 and gives 1024.
     */
    public static float getDyeResolution(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2), 0, 3);
        return DYE_RESOLUTION_SIZES[index];
    }

    /**
     * Example: the default index 2 gives 128; a stored -1 is clamped to 0 and gives 256, the
     * finest grid in the table.
     */
    public static float getSimResolution(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(SIM_RESOLUTION_KEY, 2), 0, 7);
        return SIM_RESOLUTION_SIZES[index];
    }

    public static int getSimResolutionIndex(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(SIM_RESOLUTION_KEY, 2), 0, 7);
    }

    /**
     * The value is clamped before saving, so 5 is stored as 4 and -1 as 0.
     */
    public static void setDensityDissipation(Context context, float density) {
        getPrefs(context).edit().putFloat(DENSITY_DISSIPATION_KEY, ValueClamp.clampFloat(density, DENSITY_MIN, DENSITY_MAX)).apply();
    }

    public static void setDyeResolutionIndex(Context context, int index) {
        index = ValueClamp.clampInt(index, 0, 3);
        getPrefs(context).edit().putInt(DYE_RESOLUTION_KEY, index).apply();
    }

    public static void setPressure(Context context, float pressure) {
        getPrefs(context).edit().putFloat(PRESSURE_KEY, ValueClamp.clampFloat(pressure, PRESSURE_MIN, PRESSURE_MAX)).apply();
    }

    public static void setSimResolutionIndex(Context context, int index) {
        index = ValueClamp.clampInt(index, 0, 7);
        getPrefs(context).edit().putInt(SIM_RESOLUTION_KEY, index).apply();
    }

    public static void setSplatRadius(Context context, float radius) {
        getPrefs(context).edit().putFloat(SPLAT_RADIUS_KEY, ValueClamp.clampFloat(radius, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX)).apply();
    }

    public static void setVelocityDissipation(Context context, float velocityDissipation) {
        getPrefs(context).edit().putFloat(VELOCITY_DISSIPATION_KEY, ValueClamp.clampFloat(velocityDissipation, VELOCITY_MIN, VELOCITY_MAX)).apply();
    }

    public static void setVorticity(Context context, int vorticity) {
        getPrefs(context).edit().putInt(VORTICITY_KEY, ValueClamp.clampInt(vorticity, VORTICITY_MIN, VORTICITY_MAX)).apply();
    }

    /**
     * Stored as an ARGB int with no range check; black when never set.
     */
    public static int getBackgroundColor(Context context) {
        return getPrefs(context).getInt(BACKGROUND_COLOR_KEY, Color.BLACK);
    }

    /**
     * Returns null until a URI has been saved.
     */
    public static String getBackgroundUri(Context context) {
        return getPrefs(context).getString(BACKGROUND_URI_KEY, null);
    }

    public static boolean isColorful(Context context) {
        return getPrefs(context).getBoolean(COLORFUL_KEY, true);
    }

    /**
     * Defaults to 4, the top of the allowed range.
     */
    public static float getDensityDissipation(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(DENSITY_DISSIPATION_KEY, 4f), DENSITY_MIN, DENSITY_MAX);
    }

    public static float getPressure(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(PRESSURE_KEY, 0.3f), PRESSURE_MIN, PRESSURE_MAX);
    }

    /**
     * Resolves through the application context, so an activity or a service passed in reaches the
     * same file; MODE_PRIVATE keeps it to this app.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isShading(Context context) {
        return getPrefs(context).getBoolean(SHADING_KEY, true);
    }

    public static float getSplatRadius(Context context) {
        // Defaults to 1, the smallest allowed radius.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(SPLAT_RADIUS_KEY, 1f), SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
    }

    public static float getVelocityDissipation(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(VELOCITY_DISSIPATION_KEY, 0.2f), VELOCITY_MIN, VELOCITY_MAX);
    }

    public static int getVorticity(Context context) {
        // Defaults to 15; a stored 80 reads back as 50.
        return ValueClamp.clampInt(getPrefs(context).getInt(VORTICITY_KEY, 15), VORTICITY_MIN, VORTICITY_MAX);
    }

    public static boolean isBackgroundPath(Context context) {
        return getPrefs(context).getBoolean(IS_BACKGROUND_PATH_KEY, false);
    }

    public static void setBackgroundColor(Context context, int color) {
        getPrefs(context).edit().putInt(BACKGROUND_COLOR_KEY, color).apply();
    }

    public static void setBackgroundUri(Context context, String uri) {
        getPrefs(context).edit().putString(BACKGROUND_URI_KEY, uri).apply();
    }

    public static void setColorful(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(COLORFUL_KEY, value).apply();
    }

    public static void setBackgroundPath(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(IS_BACKGROUND_PATH_KEY, value).apply();
    }

    public static void setShading(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(SHADING_KEY, value).apply();
    }
}
