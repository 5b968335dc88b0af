/*
 * Saves and loads the settings of one renderer in a private SharedPreferences file that no other
 * class here shares. All methods are static and obtain the store through getPrefs each time.
 * Numeric values go through ValueClamp with the MIN_/MAX_ constants both on the way in and on the
 * way out, and a missing key falls back to the default written in each getter. Dye and grid
 * resolution are saved as indices and mapped to sizes through DYE_RESOLUTION_SIZES and
 * SIM_RESOLUTION_SIZES. Every write uses apply and returns without waiting.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class FluidParticle6Settings {
    /**
     * Keys below are the same strings used by other settings classes; this distinct file name is
     * what stops them colliding.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidparticle6shader";

    public static final String KEY_DYE_RESOLUTION = "dye_resolution";
    public static final float MAX_DENSITY_DISSIPATION = 4f;
    public static final float MIN_DENSITY_DISSIPATION = 0f;
    public static final float MAX_VELOCITY_DISSIPATION = 4f;
    public static final float MIN_VELOCITY_DISSIPATION = 0f;
    public static final float MAX_PRESSURE = 1f;
    public static final float MIN_PRESSURE = 0f;
    public static final int MAX_VORTICITY = 50;
    public static final int MIN_VORTICITY = 0;
    public static final float MAX_SPLAT_RADIUS = 100f;
    public static final float MIN_SPLAT_RADIUS = 1f;

    /**
     * Changing a key string orphans anything saved under the old text, and reads then fall back to
     * the getter defaults.
     */
    public static final String KEY_DENSITY_DISSIPATION = "density_dissipation";
    public static final String KEY_VELOCITY_DISSIPATION = "VELOCITY_DISSIPATION";
    public static final String KEY_PRESSURE = "pressure";
    public static final String KEY_VORTICITY = "vorticity";
    public static final String KEY_SIM_RESOLUTION = "sim_resolution";
    public static final String KEY_SPLAT_RADIUS = "splat_radius";

    private static final String KEY_BACKGROUND_URI = "BACKGROUND_URI";
    private static final String KEY_IS_BACKGROUND_PATH = "IS_BACKGROUND_PATH";
    private static final String KEY_BACKGROUND_COLOR = "background_color";

    /**
     * Index 0 selects 128 and index 3 selects 1024.
     */
    public static final float[] DYE_RESOLUTION_SIZES = {128, 256, 512, 1024};
    /**
     * Runs from large to small: index 0 is 256, index 7 is 32, so raising the index lowers the
     * grid size.
     */
    public static final float[] SIM_RESOLUTION_SIZES = {256, 192, 128, 96, 64, 48, 40, 32};

    public static final String KEY_SHADING = "shading";
    public static final String KEY_COLORFUL = "colorful";
    /**
     * Gives back the index rather than a size; a missing key means 2, and the 0 and 3 bounds cover
     * exactly the four entries of DYE_RESOLUTION_SIZES.
     */
    public static int getDyeResolution(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(KEY_DYE_RESOLUTION, 2), 0, 3);
    }

    /**
     * Uses the same key, default and bounds as getDyeResolution so both report the same choice;
     * unset, the index is 2 and the size 512.
     */
    public static float getDyeResolutionSize(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(KEY_DYE_RESOLUTION, 2), 0, 3);
        return DYE_RESOLUTION_SIZES[index];
    }

    public static void setVorticity(Context context, int vorticity) {
        vorticity = ValueClamp.clampInt(vorticity, MIN_VORTICITY, MAX_VORTICITY);
        getPrefs(context).edit().putInt(KEY_VORTICITY, vorticity).apply();
    }

    /**
     * Unset, the index is 2 and the size 128; bounds 0 and 7 match the eight entries of
     * SIM_RESOLUTION_SIZES.
     */
    public static float getSimResolutionSize(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(KEY_SIM_RESOLUTION, 2), 0, 7);
        return SIM_RESOLUTION_SIZES[index];
    }

    public static int getSimResolution(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(KEY_SIM_RESOLUTION, 2), 0, 7);
    }

    public static void setDensityDissipation(Context context, float kDensityDissipation) {
        kDensityDissipation = ValueClamp.clampFloat(kDensityDissipation, MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION);
        getPrefs(context).edit().putFloat(KEY_DENSITY_DISSIPATION, kDensityDissipation).apply();
    }

    /**
     * Saves the index with the same 0 and 3 bounds that the getters apply on read.
     */
    public static void setDyeResolution(Context context, int dyeResolution) {
        int index = ValueClamp.clampInt(dyeResolution, 0, 3);
        getPrefs(context).edit().putInt(KEY_DYE_RESOLUTION, index).apply();
    }

    /**
     * apply changes the in-memory copy immediately and defers the disk write, so a following
     * getPressure sees the new value.
     */
    public static void setPressure(Context context, float pressure) {
        pressure = ValueClamp.clampFloat(pressure, MIN_PRESSURE, MAX_PRESSURE);
        getPrefs(context).edit().putFloat(KEY_PRESSURE, pressure).apply();
    }

    public static void setSimResolution(Context context, int simResolution) {
        int index = ValueClamp.clampInt(simResolution, 0, 7);
        getPrefs(context).edit().putInt(KEY_SIM_RESOLUTION, index).apply();
    }

    /**
     * Lower bound is 1 rather than 0, unlike the other numeric ranges here.
     */
    public static void setSplatRadius(Context context, float splatRadius) {
        splatRadius = ValueClamp.clampFloat(splatRadius, MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS);
        getPrefs(context).edit().putFloat(KEY_SPLAT_RADIUS, splatRadius).apply();
    }

    public static void setVelocityDissipation(Context context, float velocityDissipation) {
        velocityDissipation = ValueClamp.clampFloat(velocityDissipation, MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION);
        getPrefs(context).edit().putFloat(KEY_VELOCITY_DISSIPATION, velocityDissipation).apply();
    }

    public static int getBackgroundColor(Context context) {
        // It is not clamped, because every int is a valid color.
        return getPrefs(context).getInt(KEY_BACKGROUND_COLOR, Color.BLACK);
    }

    /**
     * Gives null while no URI has been saved.
     */
    public static String getBackgroundUri(Context context) {
        return getPrefs(context).getString(KEY_BACKGROUND_URI, null);
    }

    public static boolean isColorful(Context context) {
        return getPrefs(context).getBoolean(KEY_COLORFUL, true);
    }

    public static float getDensityDissipation(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(KEY_DENSITY_DISSIPATION, 2.0f), MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION);
    }

    public static float getPressure(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(KEY_PRESSURE, 0.3f), MIN_PRESSURE, MAX_PRESSURE);
    }

    /**
     * The application context keeps the store independent of the component that passed the
     * Context; MODE_PRIVATE confines the file to this app.
     */
    public static SharedPreferences getPrefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(FluidParticle6Settings.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isShading(Context context) {
        return getPrefs(context).getBoolean(KEY_SHADING, false);
    }

    public static float getSplatRadius(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(KEY_SPLAT_RADIUS, 10f), MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS);
    }

    public static float getVelocityDissipation(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(KEY_VELOCITY_DISSIPATION, 0.2f), MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION);
    }

    public static int getVorticity(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(KEY_VORTICITY, 15), MIN_VORTICITY, MAX_VORTICITY);
    }

    /**
     * Kept separately from the URI, so setBackgroundUri does not touch it; false until set.
     */
    public static boolean isBackgroundPath(Context context) {
        return getPrefs(context).getBoolean(KEY_IS_BACKGROUND_PATH, false);
    }

    public static void setBackgroundColor(Context context, int color) {
        getPrefs(context).edit().putInt(KEY_BACKGROUND_COLOR, color).apply();
    }

    /**
     * A null uri makes putString remove the key, so getBackgroundUri returns null afterwards.
     */
    public static void setBackgroundUri(Context context, String uri) {
        getPrefs(context).edit().putString(KEY_BACKGROUND_URI, uri).apply();
    }

    public static void setColorful(Context context, boolean colorful) {
        getPrefs(context).edit().putBoolean(KEY_COLORFUL, colorful).apply();
    }

    public static void setBackgroundPath(Context context, boolean isPath) {
        getPrefs(context).edit().putBoolean(KEY_IS_BACKGROUND_PATH, isPath).apply();
    }

    public static void setShading(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_SHADING, enabled).apply();
    }
}
