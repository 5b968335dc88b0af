/*
 * Holds the tuning values of one renderer in its own private SharedPreferences file and reads them
 * back, all through static methods that call getPrefs each time. Numeric setters pass their
 * argument through ValueClamp with the MIN_/MAX_ constants before an apply write, and getters
 * treat the saved value or their default the same way. Resolutions are kept as indices and mapped
 * to sizes through DYE_RESOLUTION_SIZES and SIM_RESOLUTION_SIZES.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class FluidVor2Settings {
    /**
     * Other settings classes use the same key strings; this file name keeps this class's values
     * apart from theirs.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidvor2shader";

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
     * Renaming a key string hides values saved under the old text, and getters then use their
     * defaults.
     */
    public static final String KEY_DENSITY_DISSIPATION = "density_dissipation";
    public static final String KEY_VELOCITY_DISSIPATION = "VELOCITY_DISSIPATION";
    public static final String KEY_PRESSURE = "pressure";
    public static final String KEY_VORTICITY = "vorticity";
    public static final String KEY_SIM_RESOLUTION = "sim_resolution";
    public static final String KEY_SPLAT_RADIUS = "splat_radius";

    public static final float[] DYE_RESOLUTION_SIZES = {128, 256, 512, 1024};
    /**
     * Descending: index 0 is 256 and index 7 is 32.
     */
    public static final float[] SIM_RESOLUTION_SIZES = {256, 192, 128, 96, 64, 48, 40, 32};

    public static final String KEY_COLORFUL = "colorful";
    public static int getDyeResolution(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(KEY_DYE_RESOLUTION, 2), 0, 3);
    }

    /**
     * Same key, default and bounds as getDyeResolution; unset, index 2 gives 512.
     */
    public static float getDyeResolutionSize(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(KEY_DYE_RESOLUTION, 2), 0, 3);
        return DYE_RESOLUTION_SIZES[index];
    }

    public static float getSimResolutionSize(Context context) {
        // With nothing saved the index is 1, so the grid size is 192, the second-largest entry.
        int index = ValueClamp.clampInt(getPrefs(context).getInt(KEY_SIM_RESOLUTION, 1), 0, 7);
        return SIM_RESOLUTION_SIZES[index];
    }

    /**
     * Must keep the same default, 1, as getSimResolutionSize so the index and the size match when
     * unset.
     */
    public static int getSimResolution(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(KEY_SIM_RESOLUTION, 1), 0, 7);
    }

    public static void setDensityDissipation(Context context, float kDensityDissipation) {
        kDensityDissipation = ValueClamp.clampFloat(kDensityDissipation, MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION);
        getPrefs(context).edit().putFloat(KEY_DENSITY_DISSIPATION, kDensityDissipation).apply();
    }

    public static void setDyeResolution(Context context, int dyeResolution) {
        int index = ValueClamp.clampInt(dyeResolution, 0, 3);
        getPrefs(context).edit().putInt(KEY_DYE_RESOLUTION, index).apply();
    }

    /**
     * apply updates the in-memory copy immediately and writes to disk later, so getPressure
     * reflects the change right away.
     */
    public static void setPressure(Context context, float pressure) {
        pressure = ValueClamp.clampFloat(pressure, MIN_PRESSURE, MAX_PRESSURE);
        getPrefs(context).edit().putFloat(KEY_PRESSURE, pressure).apply();
    }

    public static void setSimResolution(Context context, int simResolution) {
        int index = ValueClamp.clampInt(simResolution, 0, 7);
        getPrefs(context).edit().putInt(KEY_SIM_RESOLUTION, index).apply();
    }

    public static void setSplatRadius(Context context, float splatRadius) {
        splatRadius = ValueClamp.clampFloat(splatRadius, MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS);
        getPrefs(context).edit().putFloat(KEY_SPLAT_RADIUS, splatRadius).apply();
    }

    public static void setVelocityDissipation(Context context, float velocityDissipation) {
        velocityDissipation = ValueClamp.clampFloat(velocityDissipation, MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION);
        getPrefs(context).edit().putFloat(KEY_VELOCITY_DISSIPATION, velocityDissipation).apply();
    }

    public static void setVorticity(Context context, int vorticity) {
        vorticity = ValueClamp.clampInt(vorticity, MIN_VORTICITY, MAX_VORTICITY);
        getPrefs(context).edit().putInt(KEY_VORTICITY, vorticity).apply();
    }

    public static boolean isColorful(Context context) {
        return getPrefs(context).getBoolean(KEY_COLORFUL, true);
    }

    public static float getDensityDissipation(Context context) {
        // Unset, this returns 0.5.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(KEY_DENSITY_DISSIPATION, 0.5f), MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION);
    }

    public static float getPressure(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(KEY_PRESSURE, 0.8f), MIN_PRESSURE, MAX_PRESSURE);
    }

    /**
     * The application context detaches the store from the caller's component; MODE_PRIVATE keeps
     * the file private to this app.
     */
    public static SharedPreferences getPrefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(FluidVor2Settings.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static float getSplatRadius(Context context) {
        // The default 100 is MAX_SPLAT_RADIUS itself.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(KEY_SPLAT_RADIUS, 100f), MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS);
    }

    public static float getVelocityDissipation(Context context) {
        // The default 4 is MAX_VELOCITY_DISSIPATION itself.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(KEY_VELOCITY_DISSIPATION, 4f), MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION);
    }

    public static int getVorticity(Context context) {
        // The default 0 is MIN_VORTICITY, the lowest allowed value.
        return ValueClamp.clampInt(getPrefs(context).getInt(KEY_VORTICITY, 0), MIN_VORTICITY, MAX_VORTICITY);
    }

    public static void setColorful(Context context, boolean colorful) {
        getPrefs(context).edit().putBoolean(KEY_COLORFUL, colorful).apply();
    }
}
