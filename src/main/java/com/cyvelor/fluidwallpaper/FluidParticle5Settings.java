/*
 * Persists one renderer's tuning values in its own private SharedPreferences file and reads them
 * back. Every method is static and fetches the store through getPrefs on each call. Numeric
 * setters pass their input through ValueClamp with the MIN_/MAX_ constants before writing, and the
 * getters pass the stored value, or their default, through ValueClamp again on read. Both
 * resolution settings are kept as indices and become sizes by lookup in DYE_RESOLUTION_SIZES or
 * SIM_RESOLUTION_SIZES. Writes use apply, so none of them waits for the disk.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class FluidParticle5Settings {
    /**
     * File name for this class only; the key strings below repeat in other settings classes, so
     * this name keeps their values apart.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidparticle5shader";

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
     * Renaming any key string strands values saved under the old one, and the getters then return
     * their defaults.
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
     * Looked up by the stored dye index: index 0 gives 128, index 3 gives 1024.
     */
    public static final float[] DYE_RESOLUTION_SIZES = {128, 256, 512, 1024};
    /**
     * Ordered largest first, so a higher index means a coarser grid: index 0 gives 256, index 7
     * gives 32.
     */
    public static final float[] SIM_RESOLUTION_SIZES = {256, 192, 128, 96, 64, 48, 40, 32};

    public static final String KEY_SHADING = "shading";
    public static final String KEY_COLORFUL = "colorful";
    /**
     * Returns the stored index, not a size; an absent key yields 2, and the bounds 0 and 3 are the
     * valid indices of the four-entry DYE_RESOLUTION_SIZES.
     */
    public static int getDyeResolution(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(KEY_DYE_RESOLUTION, 2), 0, 3);
    }

    /**
     * Reads the same key with the same default and bounds as getDyeResolution, so the two agree;
     * with nothing saved the index is 2 and the size 512.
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
     * With nothing saved the index is 2, which picks 128; the bounds 0 and 7 span all eight
     * entries of SIM_RESOLUTION_SIZES.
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
     * An index is stored, under the same 0 and 3 bounds that are applied again when it is read
     * back.
     */
    public static void setDyeResolution(Context context, int dyeResolution) {
        int index = ValueClamp.clampInt(dyeResolution, 0, 3);
        getPrefs(context).edit().putInt(KEY_DYE_RESOLUTION, index).apply();
    }

    /**
     * apply updates the in-memory values at once and writes to disk later, so a getPressure right
     * after this already returns the new value.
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
     * The floor is 1, not 0, unlike the other numeric ranges in this class.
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
        // Left unclamped, since any int is a color.
        return getPrefs(context).getInt(KEY_BACKGROUND_COLOR, Color.BLACK);
    }

    /**
     * null means no URI has been saved.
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
     * The application context makes the store independent of which component supplied the Context;
     * MODE_PRIVATE limits the file to this app.
     */
    public static SharedPreferences getPrefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(FluidParticle5Settings.PREFS_NAME, Context.MODE_PRIVATE);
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
     * Stored apart from the URI itself, so setBackgroundUri leaves this flag unchanged; false when
     * never set.
     */
    public static boolean isBackgroundPath(Context context) {
        return getPrefs(context).getBoolean(KEY_IS_BACKGROUND_PATH, false);
    }

    public static void setBackgroundColor(Context context, int color) {
        getPrefs(context).edit().putInt(KEY_BACKGROUND_COLOR, color).apply();
    }

    /**
     * putString with null removes the key, so getBackgroundUri then returns null again.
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
