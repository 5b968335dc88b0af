/*
 * Stores the fluid simulation parameters for this shader variant, plus a colorful-mode flag, in a
 * SharedPreferences file of its own. The dye and simulation resolutions are saved as preset
 * indices and mapped to actual sizes through the two size tables. Dissipation, pressure, vorticity
 * and splat radius are saved as numbers. Every numeric value is clamped to its MIN/MAX pair both
 * when written and when read, each read supplying its own default for a missing key. The colorful
 * flag is stored as given and defaults to true.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings manager for FluidShader4.
 */
public class FluidShader4Settings {
    
    // Settings key names
    public static final String KEY_DYE_RESOLUTION = "dye_resolution";
    public static final String KEY_SIM_RESOLUTION = "sim_resolution";
    public static final String KEY_DENSITY_DISSIPATION = "density_dissipation";
    public static final String KEY_VELOCITY_DISSIPATION = "VELOCITY_DISSIPATION";
    public static final String KEY_PRESSURE = "pressure";
    public static final String KEY_VORTICITY = "vorticity";
    public static final String KEY_SPLAT_RADIUS = "splat_radius";
    public static final String KEY_COLORFUL = "colorful";
    
    // Shared preferences file name
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidshader4";
    
    // Default resolution settings
    public static final float[] DYE_RESOLUTION_SIZES = {128, 256, 512, 1024};
    /**
     * Descending table, so preset 0 is the largest (256) and preset 7 the smallest (32). The
     * default index 1 gives 192.
     */
    public static final float[] SIM_RESOLUTION_SIZES = {256, 192, 128, 96, 64, 48, 40, 32};
    
    // Value ranges
    public static final float MIN_DENSITY_DISSIPATION = 0.0f;
    public static final float MAX_DENSITY_DISSIPATION = 4.0f;
    public static final float MIN_VELOCITY_DISSIPATION = 0.0f;
    public static final float MAX_VELOCITY_DISSIPATION = 4.0f;
    public static final float MIN_PRESSURE = 0.0f;
    public static final float MAX_PRESSURE = 1.0f;
    public static final int MIN_VORTICITY = 0;
    public static final int MAX_VORTICITY = 50;
    public static final float MIN_SPLAT_RADIUS = 1.0f;
    public static final float MAX_SPLAT_RADIUS = 100.0f;

    /**
     * Set dye resolution preset
     * @param context Application context
     * @param resolution Resolution index (0-3)
     */
    public static void setDyeResolution(Context context, int resolution) {
        // Clamped to 0..3 before storing, so for example 9 is stored as 3.
        int clampedValue = ValueClamp.clampInt(resolution, 0, DYE_RESOLUTION_SIZES.length - 1);
        getPreferences(context).edit().putInt(KEY_DYE_RESOLUTION, clampedValue).apply();
    }
    
    /**
     * Get dye resolution preset
     */
    public static int getDyeResolution(Context context) {
        // Defaults to 2 when unset. The read-side clamp also covers values put into the file by
        // other code.
        return ValueClamp.clampInt(getPreferences(context).getInt(KEY_DYE_RESOLUTION, 2), 0, DYE_RESOLUTION_SIZES.length - 1);
    }
    
    /**
     * Get dye resolution size value
     */
    public static float getDyeResolutionSize(Context context) {
        int index = getDyeResolution(context);
        // Safe to index without a check, because getDyeResolution already keeps the index within
        // the table's bounds.
        return DYE_RESOLUTION_SIZES[index];
    }
    
    /**
     * Set simulation resolution preset
     * @param context Application context
     * @param resolution Resolution index (0-7)
     */
    public static void setSimResolution(Context context, int resolution) {
        // Clamped to 0..7 against the eight-entry simulation table, so -2 is stored as 0.
        int clampedValue = ValueClamp.clampInt(resolution, 0, SIM_RESOLUTION_SIZES.length - 1);
        getPreferences(context).edit().putInt(KEY_SIM_RESOLUTION, clampedValue).apply();
    }

    /**
     * Get simulation resolution preset
     */
    public static int getSimResolution(Context context) {
        // Defaults to index 1 (size 192) when nothing is stored.
        return ValueClamp.clampInt(getPreferences(context).getInt(KEY_SIM_RESOLUTION, 1), 0, SIM_RESOLUTION_SIZES.length - 1);
    }
    
    /**
     * Get simulation resolution size value
     */
    public static float getSimResolutionSize(Context context) {
        int index = getSimResolution(context);
        // Looks up the bounded index in the descending table, for example index 3 returns 96.
        return SIM_RESOLUTION_SIZES[index];
    }
    
    /**
     * Set density dissipation value
     */
    public static void setDensityDissipation(Context context, float value) {
        // Pinned to 0..4 before the asynchronous apply(), so 5.5 is stored as 4.
        float clampedValue = ValueClamp.clampFloat(value, MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION);
        getPreferences(context).edit().putFloat(KEY_DENSITY_DISSIPATION, clampedValue).apply();
    }
    
    /**
     * Get density dissipation value
     */
    public static float getDensityDissipation(Context context) {
        // Returns 0.5 when the key is absent, within the 0..4 range.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_DENSITY_DISSIPATION, 0.5f), MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION);
    }

    /**
     * Set velocity dissipation value
     */
    public static void setVelocityDissipation(Context context, float value) {
        float clampedValue = ValueClamp.clampFloat(value, MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION);
        getPreferences(context).edit().putFloat(KEY_VELOCITY_DISSIPATION, clampedValue).apply();
    }
    
    /**
     * Get velocity dissipation value
     */
    public static float getVelocityDissipation(Context context) {
        // Defaults to the range maximum of 4.0 when unset.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_VELOCITY_DISSIPATION, 4.0f), MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION);
    }
    
    /**
     * Set pressure value
     */
    public static void setPressure(Context context, float value) {
        // Pressure is pinned to 0..1, so 1.3 is stored as 1.
        float clampedValue = ValueClamp.clampFloat(value, MIN_PRESSURE, MAX_PRESSURE);
        getPreferences(context).edit().putFloat(KEY_PRESSURE, clampedValue).apply();
    }
    
    /**
     * Get pressure value
     */
    public static float getPressure(Context context) {
        // Defaults to 1.0, the top of the pressure range.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_PRESSURE, 1.0f), MIN_PRESSURE, MAX_PRESSURE);
    }
    
    /**
     * Set vorticity value
     */
    public static void setVorticity(Context context, int value) {
        // Integer vorticity is kept within 0..50 before saving.
        getPreferences(context).edit().putInt(KEY_VORTICITY, ValueClamp.clampInt(value, MIN_VORTICITY, MAX_VORTICITY)).apply();
    }
    
    /**
     * Get vorticity value
     */
    public static int getVorticity(Context context) {
        // Defaults to 0 when unset.
        return ValueClamp.clampInt(getPreferences(context).getInt(KEY_VORTICITY, 0), MIN_VORTICITY, MAX_VORTICITY);
    }
    
    /**
     * Set splat radius value
     */
    public static void setSplatRadius(Context context, float value) {
        // Radius is bounded to 1..100 before it is written.
        getPreferences(context).edit().putFloat(KEY_SPLAT_RADIUS, ValueClamp.clampFloat(value, MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS)).apply();
    }
    
    /**
     * Get splat radius value
     */
    public static float getSplatRadius(Context context) {
        // Falls back to 20 when unset, and any stored value is bounded to 1..100.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_SPLAT_RADIUS, 20.0f), MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS);
    }
    
    /**
     * Set colorful mode
     */
    public static void setColorful(Context context, boolean value) {
        // Stored as given, because a boolean has no range to enforce.
        getPreferences(context).edit().putBoolean(KEY_COLORFUL, value).apply();
    }
    
    /**
     * Get colorful mode
     */
    public static boolean isColorful(Context context) {
        // Colorful mode is on unless a false value has been saved.
        return getPreferences(context).getBoolean(KEY_COLORFUL, true);
    }
    
    /**
     * Get the SharedPreferences object
     */
    public static SharedPreferences getPreferences(Context context) {
        // Each accessor calls this instead of keeping a reference. MODE_PRIVATE keeps the file
        // private to this app.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
