/*
 * Stores the fluid simulation's tuning values in a private SharedPreferences file. Each number is
 * clamped to its MIN/MAX range both when written and when read, so an out-of-range stored value
 * still comes back inside the range. Resolutions are stored as indices into DYE_RESOLUTIONS and
 * SIM_RESOLUTIONS, and the resolution getters turn an index into the size. Every accessor goes
 * through getPreferences, which resolves the application context, so any Context may be passed in.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class ShaderSettings {
    /**
     * These bounds are applied by the matching setters and getters. A value outside a range is
     * pulled to the nearer end.
     */
    public final static float MIN_DENSITY_DISSIPATION = 0;
    public final static float MAX_DENSITY_DISSIPATION = 4;
    public final static float MIN_VELOCITY_DISSIPATION = 0;
    public final static float MAX_VELOCITY_DISSIPATION = 4;
    public final static float MIN_SPLAT_RADIUS = 1;
    public final static float MAX_SPLAT_RADIUS = 100;
    public final static float MIN_PRESSURE = 0;
    public final static float MAX_PRESSURE = 1;
    /**
     * Vorticity is stored as an int, so a fractional strength cannot be saved.
     */
    public final static int MIN_VORTICITY = 0;
    public final static int MAX_VORTICITY = 50;

    /**
     * Name of the preferences file. If it changes, every setting falls back to its default because
     * the old file is no longer read.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidshader3";
    public static final String DYE_RESOLUTION_KEY = "dye_resolution";
    public static final String SIM_RESOLUTION_KEY = "sim_resolution";
    public static final String DENSITY_DISSIPATION_KEY = "density_dissipation";
    public static final String VELOCITY_DISSIPATION_KEY = "VELOCITY_DISSIPATION";
    public static final String PRESSURE_KEY = "pressure";
    public static final String VORTICITY_KEY = "vorticity";
    public static final String SPLAT_RADIUS_KEY = "splat_radius";
    public static final String COLORFUL_KEY = "colorful";
    /**
     * Dye sizes grow with the index, so the default index 2 gives 512.
     */
    public final static float[] DYE_RESOLUTIONS = {128, 256, 512, 1024};
    /**
     * Simulation sizes shrink as the index grows, the reverse of DYE_RESOLUTIONS. The default
     * index 1 gives 192, and index 7 gives the smallest size, 32.
     */
    public final static float[] SIM_RESOLUTIONS = {256, 192, 128, 96, 64, 48, 40, 32};

    // 0 - 3
    public static int getDyeResolutionIndex(Context context) {
        // A stored 9 is clamped to 3, so getDyeResolution returns 1024 instead of indexing past
        // the array.
        return ValueClamp.clampInt(getPreferences(context).getInt(DYE_RESOLUTION_KEY, 2), 0, DYE_RESOLUTIONS.length - 1);
    }

    public static float getDyeResolution(Context context){
        int resolutionIndex = getDyeResolutionIndex(context);
        // The index is already clamped, so this lookup stays within the array.
        return DYE_RESOLUTIONS[resolutionIndex];
    }

    public static float getSimResolution(Context context){
        int resolutionIndex = getSimResolutionIndex(context);
        return SIM_RESOLUTIONS[resolutionIndex];
    }

    public static int getSimResolutionIndex(Context context) {
        // The index is clamped to 0..7, so a stored -1 becomes 0 and gives 256.
        return ValueClamp.clampInt(getPreferences(context).getInt(SIM_RESOLUTION_KEY, 1), 0, SIM_RESOLUTIONS.length - 1);
    }

    public static void setDensityDissipation(Context context, float densityDissipation) {
        densityDissipation = ValueClamp.clampFloat(densityDissipation, ShaderSettings.MIN_DENSITY_DISSIPATION, ShaderSettings.MAX_DENSITY_DISSIPATION);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after this sees the new value.
        getPreferences(context).edit().putFloat(DENSITY_DISSIPATION_KEY, densityDissipation).apply();
    }

    public static void setDyeResolutionIndex(Context context, int index) {
        // The index is clamped before it is stored, so this setter never stores a position outside
        // the array.
        index = ValueClamp.clampInt(index, 0, DYE_RESOLUTIONS.length - 1);
        getPreferences(context).edit().putInt(DYE_RESOLUTION_KEY, index).apply();
    }

    public static void setPressure(Context context, float pressure) {
        pressure = ValueClamp.clampFloat(pressure, ShaderSettings.MIN_PRESSURE, ShaderSettings.MAX_PRESSURE);
        getPreferences(context).edit().putFloat(PRESSURE_KEY, pressure).apply();
    }

    public static void setSimResolutionIndex(Context context, int index) {
        index = ValueClamp.clampInt(index, 0, SIM_RESOLUTIONS.length - 1);
        getPreferences(context).edit().putInt(SIM_RESOLUTION_KEY, index).apply();
    }

    public static void setSplatRadius(Context context, float splatRadius) {
        splatRadius = ValueClamp.clampFloat(splatRadius, ShaderSettings.MIN_SPLAT_RADIUS, ShaderSettings.MAX_SPLAT_RADIUS);
        getPreferences(context).edit().putFloat(SPLAT_RADIUS_KEY, splatRadius).apply();
    }

    public static void setVelocityDissipation(Context context, float velocityDissipation) {
        velocityDissipation = ValueClamp.clampFloat(velocityDissipation, ShaderSettings.MIN_VELOCITY_DISSIPATION, ShaderSettings.MAX_VELOCITY_DISSIPATION);
        getPreferences(context).edit().putFloat(VELOCITY_DISSIPATION_KEY, velocityDissipation).apply();
    }

    public static void setVorticity(Context context, int vorticity) {
        // A value of 80 is stored as 50.
        vorticity = ValueClamp.clampInt(vorticity, ShaderSettings.MIN_VORTICITY, ShaderSettings.MAX_VORTICITY);
        getPreferences(context).edit().putInt(VORTICITY_KEY, vorticity).apply();
    }

    public static boolean isColorful(Context context) {
        // Defaults to true when the key was never written. No clamping applies to a boolean.
        return getPreferences(context).getBoolean(COLORFUL_KEY, true);
    }

    public static float getDensityDissipation(Context context) {
        // Defaults to 0.5 when the key is unset, which lies within 0..4.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(DENSITY_DISSIPATION_KEY, 0.5f), ShaderSettings.MIN_DENSITY_DISSIPATION, ShaderSettings.MAX_DENSITY_DISSIPATION);
    }

    public static float getPressure(Context context) {
        return ValueClamp.clampFloat(getPreferences(context).getFloat(PRESSURE_KEY, 0.8f), ShaderSettings.MIN_PRESSURE, ShaderSettings.MAX_PRESSURE);
    }

    public static SharedPreferences getPreferences(Context context) {
        // The same file is returned whether an Activity, a Service or the application itself is
        // passed in.
        Context appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static float getSplatRadius(Context context) {
        // Defaults to 18 when unset, and a stored 0 comes back as 1.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(SPLAT_RADIUS_KEY, 18.0f), ShaderSettings.MIN_SPLAT_RADIUS, ShaderSettings.MAX_SPLAT_RADIUS);
    }

    public static float getVelocityDissipation(Context context) {
        // The default of 4 equals the maximum.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(VELOCITY_DISSIPATION_KEY, 4.0f), ShaderSettings.MIN_VELOCITY_DISSIPATION, ShaderSettings.MAX_VELOCITY_DISSIPATION);
    }

    public static int getVorticity(Context context) {
        // The default of 0 equals the minimum.
        return ValueClamp.clampInt(getPreferences(context).getInt(VORTICITY_KEY, 0), ShaderSettings.MIN_VORTICITY, ShaderSettings.MAX_VORTICITY);
    }

    public static void setColorful(Context context, boolean colorful){
        getPreferences(context).edit().putBoolean(COLORFUL_KEY, colorful).apply();
    }
}
