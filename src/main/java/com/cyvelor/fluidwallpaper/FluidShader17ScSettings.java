/*
 * Holds a fluid wallpaper variant's settings in its own SharedPreferences file, reading each with
 * a default. Each number is kept inside a declared range through ValueClamp on both write and
 * read. Resolutions are saved as table indexes that the size getters map to values. Its defaults
 * turn velocity dissipation to 0 and set pressure to 0.2, vorticity to the 50 maximum and splat
 * radius to 10.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class FluidShader17ScSettings {
    /**
     * The file name differs from the other variants', so keys repeated across them hold separate
     * values here.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidshader17SC";

    // Keys for SharedPreferences
    public static final String KEY_DYE_RESOLUTION = "dye_resolution";
    public static final String KEY_SIM_RESOLUTION = "sim_resolution";
    public static final String KEY_DENSITY_DISSIPATION = "density_dissipation";
    public static final String KEY_VELOCITY_DISSIPATION = "VELOCITY_DISSIPATION";
    public static final String KEY_PRESSURE = "pressure";
    public static final String KEY_VORTICITY = "vorticity";
    public static final String KEY_SPLAT_RADIUS = "splat_radius";
    public static final String KEY_COLORFUL = "colorful";

    /**
     * Index 2, the default, picks 512.
     */
    public static final float DYE_RESOLUTIONS[] = {128.f, 256.f, 512.f, 1024.f};
    /**
     * Index 1, the default, picks 192; the table descends to 32 at index 7.
     */
    public static final float SIM_RESOLUTIONS[] = {256.f, 192.f, 128.f, 96.f, 64.f, 48.f, 40.f, 32.f};

    public static final float DENSITY_DISSIPATION_MIN = 0.0f;
    public static final float DENSITY_DISSIPATION_MAX = 4.0f;
    public static final float VELOCITY_DISSIPATION_MIN = 0.0f;
    public static final float VELOCITY_DISSIPATION_MAX = 4.0f;
    public static final float PRESSURE_MIN = 0.0f;
    public static final float PRESSURE_MAX = 1.0f;
    /**
     * These are int bounds, since vorticity is saved with putInt and read with getInt.
     */
    public static final int VORTICITY_MIN = 0;
    public static final int VORTICITY_MAX = 50;
    public static final float SPLAT_RADIUS_MIN = 1.0f;
    public static final float SPLAT_RADIUS_MAX = 100.0f;

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE confines the file to this app, and the application context resolves the
        // same file for any caller's Context.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // --- Getters ---

    public static int getDyeResolution(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int value = prefs.getInt(KEY_DYE_RESOLUTION, 2); // Default 512
        // A stored 7 is cut to index 3, selecting 1024.
        return ValueClamp.clampInt(value, 0, DYE_RESOLUTIONS.length-1);
    }

    public static float getDyeSize(Context context) {
        // This must keep the same default index as getDyeResolution so that an unset key gives a
        // matching index and size.
        int dye_res = ValueClamp.clampInt(getPreferences(context).getInt(KEY_DYE_RESOLUTION, 2), 0, DYE_RESOLUTIONS.length-1);
        return DYE_RESOLUTIONS[dye_res];
    }

    public static float getSimSize(Context context) {
        // A stored -1 becomes index 0 and returns 256.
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
        float value = prefs.getFloat(KEY_DENSITY_DISSIPATION, 0.2f);
        return ValueClamp.clampFloat(value, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
    }

    public static float getVelocityDissipation(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Unset velocity dissipation is 0, the bottom of its range.
        float value = prefs.getFloat(KEY_VELOCITY_DISSIPATION, 0.f);
        return ValueClamp.clampFloat(value, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);
    }

    public static float getPressure(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Unset gives 0.2, and values above 1.0 come back as 1.0.
        float value = prefs.getFloat(KEY_PRESSURE, 0.2f);
        return ValueClamp.clampFloat(value, PRESSURE_MIN, PRESSURE_MAX);
    }

    public static int getVorticity(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The default 50 equals VORTICITY_MAX, so an unset key reads the same as a saved maximum.
        int value = prefs.getInt(KEY_VORTICITY, 50);
        return ValueClamp.clampInt(value, VORTICITY_MIN, VORTICITY_MAX);
    }

    public static float getSplatRadius(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Unset radius is 10, and anything below 1 reads as 1.
        float value = prefs.getFloat(KEY_SPLAT_RADIUS, 10f);
        return ValueClamp.clampFloat(value, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
    }

    // --- Setters ---

    public static void setDyeResolution(Context context, int value) {
        // Only the index is saved: passing 4 or more stores 3, which selects 1024.
        int clamped = ValueClamp.clampInt(value, 0, DYE_RESOLUTIONS.length-1);
        getPreferences(context).edit().putInt(KEY_DYE_RESOLUTION, clamped).apply();
    }

    public static void setSimResolution(Context context, int value) {
        // Saving 8 stores 7, the last valid simulation index.
        int clamped = ValueClamp.clampInt(value, 0, SIM_RESOLUTIONS.length-1);
        // apply writes asynchronously but updates memory first, so getters called straight after
        // see the new value.
        getPreferences(context).edit().putInt(KEY_SIM_RESOLUTION, clamped).apply();
    }

    public static void setDensityDissipation(Context context, float value) {
        // The bounded value is stored, so -0.5 is saved as 0.
        getPreferences(context).edit().putFloat(KEY_DENSITY_DISSIPATION, ValueClamp.clampFloat(value, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX)).apply();
    }

    public static void setVelocityDissipation(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_VELOCITY_DISSIPATION, ValueClamp.clampFloat(value, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX)).apply();
    }

    public static void setPressure(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_PRESSURE, ValueClamp.clampFloat(value, PRESSURE_MIN, PRESSURE_MAX)).apply();
    }

    public static void setVorticity(Context context, int value) {
        // Passing 60 saves 50, keeping saved vorticity within the int bounds.
        getPreferences(context).edit().putInt(KEY_VORTICITY, ValueClamp.clampInt(value, VORTICITY_MIN, VORTICITY_MAX)).apply();
    }

    public static void setSplatRadius(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_SPLAT_RADIUS, ValueClamp.clampFloat(value, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX)).apply();
    }
}
