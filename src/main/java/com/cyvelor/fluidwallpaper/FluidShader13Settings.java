/*
 * Persists one fluid wallpaper variant's tuning values in a private SharedPreferences file of its
 * own and reads them back with defaults. Every numeric value has a key constant and a min/max
 * pair. Both its getter and its setter pass the number through ValueClamp with that pair, so
 * out-of-range input or stored data comes back bounded. The two resolution settings are saved as
 * indexes into DYE_RESOLUTIONS and SIM_RESOLUTIONS, and the size getters turn an index into the
 * table value. Everything is static and takes a Context, so no instance or call order is needed.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class FluidShader13Settings {
    /**
     * A file name per variant lets the same key strings hold separate values for each variant.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidshader13";

    // Keys for SharedPreferences
    public static final String KEY_DYE_RESOLUTION = "dye_resolution";
    /**
     * Keys are public, so callers may read or write them directly. Each must keep the type used
     * here (int, float or boolean), since SharedPreferences throws ClassCastException when a key
     * is read as a different type.
     */
    public static final String KEY_SIM_RESOLUTION = "sim_resolution";
    public static final String KEY_DENSITY_DISSIPATION = "density_dissipation";
    /**
     * Lookups match the exact string, upper case included, so renaming it would leave previously
     * saved velocity values unread and the default would be used.
     */
    public static final String KEY_VELOCITY_DISSIPATION = "VELOCITY_DISSIPATION";
    public static final String KEY_PRESSURE = "pressure";
    public static final String KEY_VORTICITY = "vorticity";
    public static final String KEY_SPLAT_RADIUS = "splat_radius";
    public static final String KEY_COLORFUL = "colorful";
    public static final String KEY_TILE_SIZE = "tile_size";
    public static final String KEY_MARGIN_SIZE = "margin_size";

    /**
     * Dye resolutions are selected by a saved index 0 to 3, smallest first; index 1 gives 256.
     */
    public static final float DYE_RESOLUTIONS[] = {128.f, 256.f, 512.f, 1024.f};
    /**
     * Simulation resolutions run largest first, so a higher saved index gives a lower value: index
     * 0 is 256, index 7 is 32.
     */
    public static final float SIM_RESOLUTIONS[] = {256.f, 192.f, 128.f, 96.f, 64.f, 48.f, 40.f, 32.f};

    public static final float DENSITY_DISSIPATION_MIN = 0.0f;
    public static final float DENSITY_DISSIPATION_MAX = 4.0f;
    public static final float VELOCITY_DISSIPATION_MIN = 0.0f;
    public static final float VELOCITY_DISSIPATION_MAX = 4.0f;
    public static final float PRESSURE_MIN = 0.0f;
    public static final float PRESSURE_MAX = 1.0f;
    public static final int VORTICITY_MIN = 0;
    public static final int VORTICITY_MAX = 50;
    public static final float SPLAT_RADIUS_MIN = 1.0f;
    public static final float SPLAT_RADIUS_MAX = 100.0f;
    public static final float TILE_SIZE_MIN = 1.0f;
    public static final float TILE_SIZE_MAX = 20.0f;
    public static final int MARGIN_SIZE_MIN = 0;
    public static final int MARGIN_SIZE_MAX = 5;

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app, and the application context gives the same
        // named file whichever Context the caller passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // --- Getters ---

    public static int getDyeResolution(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int value = prefs.getInt(KEY_DYE_RESOLUTION, 1); // Default 256
        // Bounds are 0 and 3 here, so a stored 9 reads back as index 3.
        return ValueClamp.clampInt(value, 0, DYE_RESOLUTIONS.length-1);
    }

    public static float getDyeSize(Context context) {
        // Repeats getDyeResolution's read with the same default index 1. The two defaults must
        // stay equal, or an unset key yields a size that does not match the reported index.
        int dye_res = ValueClamp.clampInt(getPreferences(context).getInt(KEY_DYE_RESOLUTION, 1), 0, DYE_RESOLUTIONS.length-1);
        // The array access stays in range only because of the bounding above; a stored 2 returns
        // 512.
        return DYE_RESOLUTIONS[dye_res];
    }

    public static float getSimSize(Context context) {
        // A stored 9 is bounded to 7 and returns 32; an unset key uses index 1 and returns 192.
        int sim_res = ValueClamp.clampInt(getPreferences(context).getInt(KEY_SIM_RESOLUTION, 1), 0, SIM_RESOLUTIONS.length-1);
        return SIM_RESOLUTIONS[sim_res];
    }

    public static int getSimResolution(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int value = prefs.getInt(KEY_SIM_RESOLUTION, 1); // Default 192
        return ValueClamp.clampInt(value, 0, SIM_RESOLUTIONS.length-1);
    }

    public static float getDensityDissipation(Context context) {
        SharedPreferences prefs = getPreferences(context);
        float value = prefs.getFloat(KEY_DENSITY_DISSIPATION, 0.5f);
        return ValueClamp.clampFloat(value, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
    }

    public static float getVelocityDissipation(Context context) {
        SharedPreferences prefs = getPreferences(context);
        float value = prefs.getFloat(KEY_VELOCITY_DISSIPATION, 0.2f);
        return ValueClamp.clampFloat(value, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);
    }

    public static float getPressure(Context context) {
        SharedPreferences prefs = getPreferences(context);
        float value = prefs.getFloat(KEY_PRESSURE, 0.8f);
        return ValueClamp.clampFloat(value, PRESSURE_MIN, PRESSURE_MAX);
    }

    public static int getVorticity(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int value = prefs.getInt(KEY_VORTICITY, 0);
        return ValueClamp.clampInt(value, VORTICITY_MIN, VORTICITY_MAX);
    }

    public static float getSplatRadius(Context context) {
        SharedPreferences prefs = getPreferences(context);
        float value = prefs.getFloat(KEY_SPLAT_RADIUS, 12f);
        return ValueClamp.clampFloat(value, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
    }

    public static boolean isColorful(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(KEY_COLORFUL, true);
    }

    public static float getTileSize(Context context) {
        SharedPreferences prefs = getPreferences(context);
        float value = prefs.getFloat(KEY_TILE_SIZE, 8f);
        return ValueClamp.clampFloat(value, TILE_SIZE_MIN, TILE_SIZE_MAX);
    }

    public static int getMarginSize(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int value = prefs.getInt(KEY_MARGIN_SIZE, 2);
        return ValueClamp.clampInt(value, MARGIN_SIZE_MIN, MARGIN_SIZE_MAX);
    }

    // --- Setters ---

    public static void setDyeResolution(Context context, int value) {
        // Bounding before saving means this setter never writes an invalid index: -1 is saved as 0
        // and 7 as 3.
        int clamped = ValueClamp.clampInt(value, 0, DYE_RESOLUTIONS.length-1);
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a getter called right after already sees the new index.
        getPreferences(context).edit().putInt(KEY_DYE_RESOLUTION, clamped).apply();
    }

    public static void setSimResolution(Context context, int value) {
        int clamped = ValueClamp.clampInt(value, 0, SIM_RESOLUTIONS.length-1);
        getPreferences(context).edit().putInt(KEY_SIM_RESOLUTION, clamped).apply();
    }

    public static void setDensityDissipation(Context context, float value) {
        // The bounded value is what gets saved, so passing 5f stores 4.0.
        getPreferences(context).edit().putFloat(KEY_DENSITY_DISSIPATION, ValueClamp.clampFloat(value, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX)).apply();
    }

    public static void setVelocityDissipation(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_VELOCITY_DISSIPATION, ValueClamp.clampFloat(value, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX)).apply();
    }

    public static void setPressure(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_PRESSURE, ValueClamp.clampFloat(value, PRESSURE_MIN, PRESSURE_MAX)).apply();
    }

    public static void setVorticity(Context context, int value) {
        getPreferences(context).edit().putInt(KEY_VORTICITY, ValueClamp.clampInt(value, VORTICITY_MIN, VORTICITY_MAX)).apply();
    }

    public static void setSplatRadius(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_SPLAT_RADIUS, ValueClamp.clampFloat(value, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX)).apply();
    }

    public static void setColorful(Context context, boolean value) {
        // Booleans need no bounding and are saved as given.
        getPreferences(context).edit().putBoolean(KEY_COLORFUL, value).apply();
    }

    public static void setTileSize(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_TILE_SIZE, ValueClamp.clampFloat(value, TILE_SIZE_MIN, TILE_SIZE_MAX)).apply();
    }

    public static void setMarginSize(Context context, int value) {
        getPreferences(context).edit().putInt(KEY_MARGIN_SIZE, ValueClamp.clampInt(value, MARGIN_SIZE_MIN, MARGIN_SIZE_MAX)).apply();
    }
}
