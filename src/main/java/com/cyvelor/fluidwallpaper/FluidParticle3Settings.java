/*
 * Keeps one fluid variant's tuning values in its own private SharedPreferences file, through
 * static getter and setter pairs that each reach the file through getPreferences. The setters for
 * vorticity, the two resolutions, both dissipations, pressure and splat radius pass the value
 * through ValueClamp with the matching MIN and MAX constants before apply(). Their getters run the
 * stored value through the same bounds, so a value written straight through the public
 * getPreferences is routed through them on read too. Both resolution settings are stored as
 * indexes, and separate getters return either the index or the size looked up in the scale tables.
 * Booleans, the background color and the URI are stored without bounds, and each getter supplies
 * its own default when the key is absent.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class FluidParticle3Settings {
    /**
     * Each shown settings class has a different file name, so the key strings they share, such as
     * "pressure", keep separate values per class.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidparticle3shader";

    static public final float DENSITY_DISSIPATION_MIN = 0;
    static public final float DENSITY_DISSIPATION_MAX = 4.0f;
    static public final float VELOCITY_DISSIPATION_MIN = 0;
    static public final float VELOCITY_DISSIPATION_MAX = 4.0f;
    static public final float PRESSURE_MIN = 0;
    static public final float PRESSURE_MAX = 1.0f;
    static public final int VORTICITY_MIN = 0;
    static public final int VORTICITY_MAX = 50;
    static public final float SPLAT_RADIUS_MIN = 1.0f;
    static public final float SPLAT_RADIUS_MAX = 100.0f;

    /**
     * Both keys hold a position in the scale tables below, not a pixel size.
     */
    static public final String DYE_RESOLUTION_KEY = "dye_resolution";
    static public final String SIM_RESOLUTION_KEY = "sim_resolution";

    static public final String DENSITY_DISSIPATION_KEY = "density_dissipation";
    static public final String VELOCITY_DISSIPATION_KEY = "VELOCITY_DISSIPATION";
    static public final String PRESSURE_KEY = "pressure";
    static public final String VORTICITY_KEY = "vorticity";
    static public final String SPLAT_RADIUS_KEY = "splat_radius";
    static public final String SHADING_KEY = "shading";
    static public final String COLORFUL_KEY = "colorful";

    static private final String BACKGROUND_URI_KEY = "BACKGROUND_URI";
    static private final String IS_BACKGROUND_PATH_KEY = "IS_BACKGROUND_PATH";
    static private final String BACKGROUND_COLOR_KEY = "background_color";

    /**
     * Ascending table: index 0 is 128 and index 3 is 1024, so a larger stored index gives a larger
     * dye size.
     */
    static public final float[] DYE_RESOLUTION_SCALES = new float[] {
        128, 256, 512, 1024
    };
    /**
     * Descending table, the reverse of the dye table: index 0 is 256 and index 7 is 32, so a
     * larger stored index gives a smaller simulation size.
     */
    static public final float[] SIM_RESOLUTION_SCALES = new float[] {
        256, 192, 128, 96, 64, 48, 40, 32
    };
    /**
     * apply() updates the in-memory map at once, so a getter called right after sees the new value
     * while the disk write finishes in the background.
     */
    static public void setVorticity(Context context, int val) {
        val = ValueClamp.clampInt(val, VORTICITY_MIN, VORTICITY_MAX);
        getPreferences(context).edit().putInt(VORTICITY_KEY, val)
                .apply();
    }
    /**
     * Returns the index, not the size. With no stored key the default index 2 is used, which
     * getDyeScale maps to 512.
     */
    static public int getDyeResolution(Context context) {
        int val = getPreferences(context).getInt(DYE_RESOLUTION_KEY, 2);
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        return val;
    }
    /**
     * Repeats the read and the bounds of getDyeResolution instead of calling it, so the default
     * index 2 must be changed in both methods to keep index and size in step.
     */
    static public float getDyeScale(Context context) {
        int val = getPreferences(context).getInt(DYE_RESOLUTION_KEY, 2);
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        return DYE_RESOLUTION_SCALES[val];
    }
    /**
     * The bounds 0..7 keep the lookup inside the eight-entry array. The default index 2 selects
     * 128.
     */
    static public float getSimScale(Context context) {
        int val = getPreferences(context).getInt(SIM_RESOLUTION_KEY, 2);
        val = ValueClamp.clampInt(val, 0, SIM_RESOLUTION_SCALES.length - 1);
        return SIM_RESOLUTION_SCALES[val];
    }
    static public int getSimResolution(Context context) {
        int val = getPreferences(context).getInt(SIM_RESOLUTION_KEY, 2);
        val = ValueClamp.clampInt(val, 0, SIM_RESOLUTION_SCALES.length - 1);
        return val;
    }
    static public void setDensityDissipation(Context context, float val) {
        val = ValueClamp.clampFloat(val, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
        getPreferences(context).edit().putFloat(DENSITY_DISSIPATION_KEY, val)
                .apply();
    }
    /**
     * Stores the index, bounded to 0..3, not a size.
     */
    static public void setDyeResolution(Context context, int val) {
        val = ValueClamp.clampInt(val, 0, DYE_RESOLUTION_SCALES.length - 1);
        getPreferences(context).edit().putInt(DYE_RESOLUTION_KEY, val)
                .apply();
    }
    static public void setPressure(Context context, float val) {
        val = ValueClamp.clampFloat(val, PRESSURE_MIN, PRESSURE_MAX);
        getPreferences(context).edit().putFloat(PRESSURE_KEY, val)
                .apply();
    }
    static public void setSimResolution(Context context, int val) {
        val = ValueClamp.clampInt(val, 0, SIM_RESOLUTION_SCALES.length - 1);
        getPreferences(context).edit().putInt(SIM_RESOLUTION_KEY, val)
                .apply();
    }
    static public void setSplatRadius(Context context, float val) {
        val = ValueClamp.clampFloat(val, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
        getPreferences(context).edit().putFloat(SPLAT_RADIUS_KEY, val)
                .apply();
    }
    static public void setVelocityDissipation(Context context, float val) {
        val = ValueClamp.clampFloat(val, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);
        getPreferences(context).edit().putFloat(VELOCITY_DISSIPATION_KEY, val)
                .apply();
    }
    static public int getBackgroundColor(Context context) {
        // setBackgroundColor stores any int without checking it.
        return getPreferences(context).getInt(BACKGROUND_COLOR_KEY, Color.BLACK);
    }
    /**
     * Returns null when the key is absent. Passing null to setBackgroundUri removes the key, which
     * also gives null here.
     */
    static public String getBackgroundUri(Context context) {
        return getPreferences(context).getString(BACKGROUND_URI_KEY, null);
    }
    static public boolean isColorful(Context context) {
        return getPreferences(context).getBoolean(COLORFUL_KEY, true);
    }
    /**
     * The default 4.0 equals DENSITY_DISSIPATION_MAX, the top of the range. The other shown
     * variant classes default this value lower.
     */
    @SuppressWarnings("unused")
    static public float getDensityDissipation(Context context) {
        float val = getPreferences(context).getFloat(DENSITY_DISSIPATION_KEY, 4.0f);
        return ValueClamp.clampFloat(val, DENSITY_DISSIPATION_MIN, DENSITY_DISSIPATION_MAX);
    }
    @SuppressWarnings("unused")
    static public float getPressure(Context context) {
        float val = getPreferences(context).getFloat(PRESSURE_KEY, 0.3f);
        return ValueClamp.clampFloat(val, PRESSURE_MIN, PRESSURE_MAX);
    }
    /**
     * Every accessor fetches the file through here on each call. Android caches one
     * SharedPreferences instance per file name, so repeated calls return the same object.
     */
    public static SharedPreferences getPreferences(Context context){
        // Going through the application context makes every Context map to the same file.
        return context.getApplicationContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
    }
    static public boolean isShading(Context context) {
        return getPreferences(context).getBoolean(SHADING_KEY, false);
    }
    /**
     * The default 3.0 lies inside SPLAT_RADIUS_MIN..SPLAT_RADIUS_MAX (1..100).
     */
    static public float getSplatRadius(Context context) {
        float val = getPreferences(context).getFloat(SPLAT_RADIUS_KEY, 3.0f);
        return ValueClamp.clampFloat(val, SPLAT_RADIUS_MIN, SPLAT_RADIUS_MAX);
    }
    @SuppressWarnings("unused")
    static public float getVelocityDissipation(Context context) {
        float val = getPreferences(context).getFloat(VELOCITY_DISSIPATION_KEY, 0.2f);
        return ValueClamp.clampFloat(val, VELOCITY_DISSIPATION_MIN, VELOCITY_DISSIPATION_MAX);
    }
    /**
     * The default 15 lies inside the 0..50 vorticity range.
     */
    static public int getVorticity(Context context) {
        int val = getPreferences(context).getInt(VORTICITY_KEY, 15);
        val = ValueClamp.clampInt(val, VORTICITY_MIN, VORTICITY_MAX);
        return val;
    }
    /**
     * Stored independently of the URI key, with no check that the flag and the URI agree.
     */
    static public boolean isBackgroundPath(Context context) {
        return getPreferences(context).getBoolean(IS_BACKGROUND_PATH_KEY, false);
    }
    static public void setBackgroundColor(Context context, int val) {
        getPreferences(context).edit().putInt(BACKGROUND_COLOR_KEY, val)
                .apply();
    }
    /**
     * SharedPreferences treats putString with a null value as removing the key, so
     * getBackgroundUri then falls back to null.
     */
    static public void setBackgroundUri(Context context, String val) {
        getPreferences(context).edit().putString(BACKGROUND_URI_KEY, val)
                .apply();
    }
    static public void setColorful(Context context, boolean val) {
        getPreferences(context).edit().putBoolean(COLORFUL_KEY, val)
                .apply();
    }
    static public void setBackgroundPath(Context context, boolean val) {
        getPreferences(context).edit().putBoolean(IS_BACKGROUND_PATH_KEY, val)
                .apply();
    }
    static public void setShading(Context context, boolean val) {
        getPreferences(context).edit().putBoolean(SHADING_KEY, val)
                .apply();
    }
}
