/*
 * Keeps an effect's simulation settings in a private SharedPreferences file: the usual fluid
 * values plus tile size and tile variety values. Every ranged setter clamps to its MIN/MAX pair
 * before writing, and every ranged getter clamps again after reading, so callers only see values
 * inside those bounds. Resolution choices are stored as indexes into the two size tables. Defaults
 * differ from the other settings classes, for example a finer simulation grid and zero vorticity.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class FluidShader10Prefs {
    /**
     * Separate file name, so keys shared with other settings classes hold independent values here.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidshader10";

    // Keys
    public static final String DYE_RESOLUTION_KEY = "dye_resolution";
    public static final String SIM_RESOLUTION_KEY = "sim_resolution";
    public static final String DENSITY_DISSIPATION_KEY = "density_dissipation";
    public static final String VELOCITY_DISSIPATION_KEY = "VELOCITY_DISSIPATION";
    public static final String PRESSURE_KEY = "pressure";
    public static final String VORTICITY_KEY = "vorticity";
    public static final String SPLAT_RADIUS_KEY = "splat_radius";
    public static final String COLORFUL_KEY = "colorful";
    public static final String TILE_SIZE_KEY = "tile_size";
    public static final String TILE_VARIETY_KEY = "tile_variety";

    public static final float DENSITY_MIN = 0f, DENSITY_MAX = 4f;
    public static final float VELOCITY_MIN = 0f, VELOCITY_MAX = 4f;
    public static final float PRESSURE_MIN = 0, PRESSURE_MAX = 1f;
    public static final int VORTICITY_MIN = 0, VORTICITY_MAX = 50;
    public static final float SPLAT_RADIUS_MIN = 1f, SPLAT_RADIUS_MAX = 100f;

    /**
     * Tile bounds used by both setTileSize/getTileSize and setTileVariety/getTileVariety.
     */
    public static final float TILE_SIZE_MIN = 1.0f, TILE_SIZE_MAX = 10.0f;
    public static final float TILE_VARIETY_MIN = 0.0f, TILE_VARIETY_MAX = 10.0f;

    public static final float[] DYE_RESOLUTION_SIZES = {128f, 256f, 512f, 1024f};
    public static final float[] SIM_RESOLUTION_SIZES = {256f, 192f, 128f, 96f, 64f, 48f, 40f, 32f};

    public static int getDyeResolutionIndex(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2), 0, 3);
    }
    /**
     * Example: default index 2 gives 512; a stored -3 clamps to 0 and gives 128.
     */
    public static float getDyeResolution(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2), 0, 3);
        return DYE_RESOLUTION_SIZES[index];
    }

    /**
     * The default here is index 1, which maps to 192, one step finer than index 2's 128.
     */
    public static float getSimResolution(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(SIM_RESOLUTION_KEY, 1), 0, 7);
        return SIM_RESOLUTION_SIZES[index];
    }

    /**
     * Uses the same default of 1 as getSimResolution, so both methods agree when nothing is saved.
     */
    public static int getSimResolutionIndex(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(SIM_RESOLUTION_KEY, 1), 0, 7);
    }

    public static void setDensityDissipation(Context context, float value) {
        getPrefs(context).edit().putFloat(DENSITY_DISSIPATION_KEY, ValueClamp.clampFloat(value, DENSITY_MIN, DENSITY_MAX)).apply();
    }

    /**
     * Clamped to 0..3 before saving, so the resolution getters never index past the table.
     */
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

    /**
     * Clamped to 1..10, so 0.5 is stored as 1.
     */
    public static void setTileSize(Context context, float value) {
        getPrefs(context).edit().putFloat(TILE_SIZE_KEY, ValueClamp.clampFloat(value, TILE_SIZE_MIN, TILE_SIZE_MAX)).apply();
    }

    /**
     * Clamped to 0..10; a negative value is stored as 0.
     */
    public static void setTileVariety(Context context, float value) {
        getPrefs(context).edit().putFloat(TILE_VARIETY_KEY, ValueClamp.clampFloat(value, TILE_VARIETY_MIN, TILE_VARIETY_MAX)).apply();
    }

    public static void setVelocityDissipation(Context context, float value) {
        getPrefs(context).edit().putFloat(VELOCITY_DISSIPATION_KEY, ValueClamp.clampFloat(value, VELOCITY_MIN, VELOCITY_MAX)).apply();
    }

    public static void setVorticity(Context context, int vorticity) {
        getPrefs(context).edit().putInt(VORTICITY_KEY, ValueClamp.clampInt(vorticity, VORTICITY_MIN, VORTICITY_MAX)).apply();
    }

    public static boolean isColorful(Context context) {
        return getPrefs(context).getBoolean(COLORFUL_KEY, true);
    }

    public static float getDensityDissipation(Context context) {
        // Defaults to 0.5 when unset.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(DENSITY_DISSIPATION_KEY, 0.5f), DENSITY_MIN, DENSITY_MAX);
    }

    public static float getPressure(Context context) {
        // Defaults to 0.8, inside the 0..1 range.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(PRESSURE_KEY, 0.8f), PRESSURE_MIN, PRESSURE_MAX);
    }

    /**
     * Goes through the application context so every caller, whatever Context it holds, reaches the
     * same file; MODE_PRIVATE keeps it to this app.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static float getSplatRadius(Context context) {
        // Defaults to 50; stored values outside 1..100 come back as the nearest bound.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(SPLAT_RADIUS_KEY, 50f), SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
    }

    public static float getVelocityDissipation(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(VELOCITY_DISSIPATION_KEY, 0.2f), VELOCITY_MIN, VELOCITY_MAX);
    }

    public static int getVorticity(Context context) {
        // Defaults to 0, the bottom of the range.
        return ValueClamp.clampInt(getPrefs(context).getInt(VORTICITY_KEY, 0), VORTICITY_MIN, VORTICITY_MAX);
    }

    public static void setColorful(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(COLORFUL_KEY, value).apply();
    }

    public static float getTileSize(Context context) {
        // Defaults to 3; a stored 12 reads back as 10.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(TILE_SIZE_KEY, 3.0f), TILE_SIZE_MIN, TILE_SIZE_MAX);
    }

    public static float getTileVariety(Context context) {
        // Defaults to 0.7; anything below 0 reads back as 0.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(TILE_VARIETY_KEY, 0.7f), TILE_VARIETY_MIN, TILE_VARIETY_MAX);
    }
}
