/*
 * Holds a separate set of fluid simulation values in a private SharedPreferences file whose name
 * differs from the other fluid classes, so identical keys here do not collide with theirs. Numeric
 * values pass through ValueClamp both when written and when read, so out-of-range data in the file
 * never reaches callers. Resolutions are persisted as indices and looked up in the two tables on
 * read. Every method obtains the file through getPreferences and the application context, so the
 * caller's context lifetime does not matter.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class FluidShader12ScPrefs {
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidshader12SC";
    /**
     * The same constants bound storing and reading, so narrowing one also narrows values already
     * saved once they are read back.
     */
    public static final float MAX_DENSITY_DISSIPATION = 4;
    public static final float MIN_DENSITY_DISSIPATION = 0;
    public static final float MAX_VELOCITY_DISSIPATION = 4;
    public static final float MIN_VELOCITY_DISSIPATION = 0;
    public static final float MAX_PRESSURE = 1.0f;
    public static final float MIN_PRESSURE = 0.0f;
    public static final int MAX_VORTICITY = 50;
    public static final int MIN_VORTICITY = 0;
    public static final float MAX_SPLAT_RADIUS = 100.0f;
    public static final float MIN_SPLAT_RADIUS = 1.0f;

    public static final String KEY_DYE_RESOLUTION = "dye_resolution";
    public static final String KEY_SIM_RESOLUTION = "sim_resolution";
    public static final String KEY_DENSITY_DISSIPATION = "density_dissipation";
    /**
     * This key is upper case unlike the rest; renaming it would leave earlier saved values unread.
     */
    public static final String KEY_VELOCITY_DISSIPATION = "VELOCITY_DISSIPATION";
    public static final String KEY_PRESSURE = "pressure";
    public static final String KEY_VORTICITY = "vorticity";
    public static final String KEY_SPLAT_RADIUS = "splat_radius";
    public static final String KEY_COLORFUL = "colorful";
    public static final String KEY_TILE_SIZE = "tile_size";

    public static final float MIN_TILE_SIZE = 1.0f;
    public static final float MAX_TILE_SIZE = 10.0f;

    /**
     * DYE_RESOLUTIONS grows with its index, SIM_RESOLUTIONS shrinks, so raising the sim index
     * lowers the simulation detail.
     */
    public static final float[] DYE_RESOLUTIONS = {128, 256, 512, 1024};
    public static final float[] SIM_RESOLUTIONS = {256, 192, 128, 96, 64, 48, 40, 32};

    public static int getDyeResolutionIndex(Context context) {
        // Unset gives index 1, which is 256 in DYE_RESOLUTIONS; the clamp bounds the index to 0–3.
        final int sindex = getPreferences(context).getInt(KEY_DYE_RESOLUTION, 1);
        return ValueClamp.clampInt(sindex, 0, 3);
    }

    public static float getDyeResolution(Context context) {
        final int sindex = getPreferences(context).getInt(KEY_DYE_RESOLUTION, 1);
        final int index = ValueClamp.clampInt(sindex, 0, 3);
        return DYE_RESOLUTIONS[index];
    }

    public static float getSimResolution(Context context) {
        // Unset gives index 1, which is 192; the clamp bounds the index to 0–7.
        final int sindex = getPreferences(context).getInt(KEY_SIM_RESOLUTION, 1);
        final int index = ValueClamp.clampInt(sindex, 0, 7);
        return SIM_RESOLUTIONS[index];
    }

    public static int getSimResolutionIndex(Context context) {
        final int sindex = getPreferences(context).getInt(KEY_SIM_RESOLUTION, 1);
        return ValueClamp.clampInt(sindex, 0, 7);
    }

    public static void setDensityDissipation(Context context, float value) {
        // Clamped into 0–4 first, so 4.5 is saved as 4.0; apply() returns without waiting for the
        // disk write.
        getPreferences(context).edit().putFloat(KEY_DENSITY_DISSIPATION, ValueClamp.clampFloat(value,
                MIN_DENSITY_DISSIPATION,  MAX_DENSITY_DISSIPATION)).apply();
    }

    public static void setDyeResolutionIndex(Context context, int value) {
        // Out-of-range indices are stored clamped, so 10 is saved as 3.
        int clamped = ValueClamp.clampInt(value, 0, 3);
        getPreferences(context).edit().putInt(KEY_DYE_RESOLUTION, clamped).apply();
    }

    public static void setPressure(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_PRESSURE, ValueClamp.clampFloat(value,
                MIN_PRESSURE, MAX_PRESSURE)).apply();
    }

    public static void setSimResolutionIndex(Context context, int value) {
        // Index 5 stores a 48-cell grid choice; 9 would be saved as 7, the 32 entry.
        int clamped = ValueClamp.clampInt(value, 0, 7);
        getPreferences(context).edit().putInt(KEY_SIM_RESOLUTION, clamped).apply();
    }

    public static void setSplatRadius(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_SPLAT_RADIUS, ValueClamp.clampFloat(value,
                MIN_SPLAT_RADIUS,  MAX_SPLAT_RADIUS)).apply();
    }

    public static void setTileSize(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_TILE_SIZE, ValueClamp.clampFloat(value,
                MIN_TILE_SIZE, MAX_TILE_SIZE)).apply();
    }

    public static void setVelocityDissipation(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_VELOCITY_DISSIPATION, ValueClamp.clampFloat(value,
                MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION)).apply();
    }

    public static void setVorticity(Context context, int value) {
        // Vorticity stays within 0–50, so 60 is stored as 50.
        getPreferences(context).edit().putInt(KEY_VORTICITY, ValueClamp.clampInt(value, MIN_VORTICITY, MAX_VORTICITY)).apply();
    }

    public static boolean isColorful(Context context) {
        // Colorful is on unless it was explicitly turned off.
        return getPreferences(context).getBoolean(KEY_COLORFUL, true);
    }

    public static float getDensityDissipation(Context context) {
        // Defaults to 0.5, clamped to 0–4.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_DENSITY_DISSIPATION, 0.5f), MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION);
    }

    public static float getPressure(Context context) {
        // Defaults to 0.8, clamped to 0–1.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_PRESSURE, 0.8f), MIN_PRESSURE, MAX_PRESSURE);
    }

    public static SharedPreferences getPreferences(Context context) {
        // Uses the application context so that any caller context resolves the same named file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static float getSplatRadius(Context context) {
        // Defaults to 50 within 1–100.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_SPLAT_RADIUS, 50f), MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS);
    }

    public static float getVelocityDissipation(Context context) {
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_VELOCITY_DISSIPATION, 0.2f), MIN_VELOCITY_DISSIPATION,MAX_VELOCITY_DISSIPATION);
    }

    public static int getVorticity(Context context) {
        // Defaults to 0, the minimum.
        return ValueClamp.clampInt(getPreferences(context).getInt(KEY_VORTICITY,0),MIN_VORTICITY,MAX_VORTICITY);
    }

    public static void setColorful(Context context, boolean colorful) {
        getPreferences(context).edit().putBoolean(KEY_COLORFUL, colorful).apply();
    }

    public static float getTileSize(Context context) {
        // Defaults to 2.6 within 1–10.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_TILE_SIZE, 2.6f), MIN_TILE_SIZE, MAX_TILE_SIZE);
    }

}
