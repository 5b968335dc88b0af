/*
 * Stores and reads the tunable values of one fluid wallpaper variant in a private
 * SharedPreferences file named by PREFS_NAME, through static getters and setters that each open
 * that store via getPrefs. Numeric setters pass their input through ValueClamp with the MIN_/MAX_
 * constants or fixed index bounds before writing. Numeric getters apply the same bounds again to
 * whatever they read, and fall back to a per-key default when nothing is stored. Resolutions are
 * kept as indices into DYE_RESOLUTIONS and SIM_RESOLUTIONS, and the Size getters turn an index
 * into a float. Shading, colorful and background values are written as given, with no bounds.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class FluidParticle2SCSettings {
    /**
     * Bounds shared by setDensityDissipation and getDensityDissipation; the read default of 4f in
     * this class equals this maximum.
     */
    public static final float MAX_DENSITY_DISSIPATION = 4.0f;
    public static final float MIN_DENSITY_DISSIPATION = 0.0f;
    public static final float MAX_VELOCITY_DISSIPATION = 4.0f;
    public static final float MIN_VELOCITY_DISSIPATION = 0.0f;
    public static final float MIN_SPLAT_RADIUS = 1.0f;
    public static final float MIN_PRESSURE = 0.0f;
    public static final int MAX_VORTICITY = 50;
    public static final int MIN_VORTICITY = 0;
    public static final float MAX_SPLAT_RADIUS = 100.0f;
    public static final float MAX_PRESSURE = 1.0f;
    /**
     * Key strings and PREFS_NAME are the identity of saved values: renaming one leaves earlier
     * saved values unreachable, and the getter then returns its default.
     */
    public static final String DYE_RESOLUTION_KEY = "dye_resolution";
    public static final String SIM_RESOLUTION_KEY = "sim_resolution";
    public static final String DENSITY_DISSIPATION_KEY = "density_dissipation";
    /**
     * Upper case unlike most neighbouring keys; lookups depend on this exact string, so it must
     * not be normalised.
     */
    public static final String VELOCITY_DISSIPATION_KEY = "VELOCITY_DISSIPATION";
    public static final String PRESSURE_KEY = "pressure";
    public static final String VORTICITY_KEY = "vorticity";
    public static final String SPLAT_RADIUS_KEY = "splat_radius";
    public static final String SHADING_KEY = "shading";
    public static final String COLORFUL_KEY = "colorful";
    /**
     * These keys are private, so outside code reaches the background values only through the
     * background getters and setters below.
     */
    private static final String BACKGROUND_URI_KEY = "BACKGROUND_URI";
    private static final String IS_BACKGROUND_PATH_KEY = "IS_BACKGROUND_PATH";
    private static final String BACKGROUND_COLOR_KEY = "background_color";

    /**
     * Dye and sim settings are stored as indices into these arrays, not as sizes. DYE_RESOLUTIONS
     * ascends while SIM_RESOLUTIONS descends, so a higher sim index gives a smaller size (index 0
     * is 256, index 7 is 32).
     */
    public static final float[] DYE_RESOLUTIONS = {128f, 256f, 512f, 1024f};
    public static final float[] SIM_RESOLUTIONS = {256f, 192f, 128f, 96f, 64f, 48f, 40f, 32f};

    /**
     * Unique to this class, so this variant keeps its own file even though its key strings match
     * those of the other settings classes.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fluidparticle2SCshader";

    /**
     * Returns the stored index itself, defaulting to 2, with bounds 0 and 3 matching the four
     * DYE_RESOLUTIONS entries; this default must match the one in getDyeResolutionSize or index
     * and size would disagree.
     */
    public static int getDyeResolution(Context context) {
        int value = getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2);
        return ValueClamp.clampInt(value, 0, 3);
    }

    /**
     * Example: with nothing stored the index defaults to 2, giving DYE_RESOLUTIONS[2] = 512.
     */
    public static float getDyeResolutionSize(Context context) {
        int value = getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2);
        return DYE_RESOLUTIONS[ValueClamp.clampInt(value, 0, 3)];
    }

    /**
     * With nothing stored, index 2 yields SIM_RESOLUTIONS[2] = 128; the bounds 0 and 7 match the
     * array's eight entries.
     */
    public static float getSimResolutionSize(Context context) {
        int value = getPrefs(context).getInt(SIM_RESOLUTION_KEY, 2);
        return SIM_RESOLUTIONS[ValueClamp.clampInt(value, 0, 7)];
    }

    public static int getSimResolution(Context context) {
        int value = getPrefs(context).getInt(SIM_RESOLUTION_KEY, 2);
        return ValueClamp.clampInt(value, 0, 7);
    }

    /**
     * Every setter commits through apply(), which updates the in-memory store at once and writes
     * to disk in the background, so a getter called right after sees the new value.
     */
    public static void setDensityDissipation(Context context, float density_dissipation) {getPrefs(context).edit().putFloat(DENSITY_DISSIPATION_KEY, ValueClamp.clampFloat(density_dissipation, MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION)).apply();}
    /**
     * Resolution setters store the index, not the size, using the same bounds the getters read it
     * with.
     */
    public static void setDyeResolution(Context context, int dye_resolution) {getPrefs(context).edit().putInt(DYE_RESOLUTION_KEY, ValueClamp.clampInt(dye_resolution, 0, 3)).apply();}
    public static void setPressure(Context context, float pressure) {getPrefs(context).edit().putFloat(PRESSURE_KEY, ValueClamp.clampFloat(pressure, MIN_PRESSURE, MAX_PRESSURE)).apply();}
    public static void setSimResolution(Context context, int sim_resolution) {getPrefs(context).edit().putInt(SIM_RESOLUTION_KEY, ValueClamp.clampInt(sim_resolution, 0, 7)).apply();}
    public static void setSplatRadius(Context context, float splat_radius) {getPrefs(context).edit().putFloat(SPLAT_RADIUS_KEY, ValueClamp.clampFloat(splat_radius, MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS)).apply();}
    public static void setVelocityDissipation(Context context, float velocity_dissipation) {getPrefs(context).edit().putFloat(VELOCITY_DISSIPATION_KEY, ValueClamp.clampFloat(velocity_dissipation, MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION)).apply();}
    public static void setVorticity(Context context, int vorticity) {getPrefs(context).edit().putInt(VORTICITY_KEY, ValueClamp.clampInt(vorticity, MIN_VORTICITY, MAX_VORTICITY)).apply();}

    public static boolean isColorful(Context context) {return getPrefs(context).getBoolean(COLORFUL_KEY, true);}
    /**
     * Numeric getters pass the read value through the same bounds as the setters, so a value
     * written under this key by other code is treated the same way.
     */
    public static float getDensityDissipation(Context context) {return ValueClamp.clampFloat(getPrefs(context).getFloat(DENSITY_DISSIPATION_KEY, 4f), MIN_DENSITY_DISSIPATION, MAX_DENSITY_DISSIPATION);}
    public static float getPressure(Context context) {return ValueClamp.clampFloat(getPrefs(context).getFloat(PRESSURE_KEY, 0.3f), MIN_PRESSURE, MAX_PRESSURE);}
    /**
     * Uses the application context so the store is not tied to the lifetime of the passed context;
     * MODE_PRIVATE limits the file to this app.
     */
    public static SharedPreferences getPrefs(Context context) {return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);}
    public static float getSplatRadius(Context context) {return ValueClamp.clampFloat(getPrefs(context).getFloat(SPLAT_RADIUS_KEY, 3f), MIN_SPLAT_RADIUS, MAX_SPLAT_RADIUS);}
    public static float getVelocityDissipation(Context context) {return ValueClamp.clampFloat(getPrefs(context).getFloat(VELOCITY_DISSIPATION_KEY, 0.2f), MIN_VELOCITY_DISSIPATION, MAX_VELOCITY_DISSIPATION);}
    public static int getVorticity(Context context) {return ValueClamp.clampInt(getPrefs(context).getInt(VORTICITY_KEY, 15), MIN_VORTICITY, MAX_VORTICITY);}
    public static boolean isShading(Context context) {return getPrefs(context).getBoolean(SHADING_KEY, true);}
    public static void setShading(Context context, boolean shading) {getPrefs(context).edit().putBoolean(SHADING_KEY, shading).apply();}
    public static boolean isBackgroundPath(Context context) {return getPrefs(context).getBoolean(IS_BACKGROUND_PATH_KEY, false);}
    /**
     * The colour is an unbounded packed int; Color.BLACK is returned when none has been stored.
     */
    public static int getBackgroundColor(Context context) {return getPrefs(context).getInt(BACKGROUND_COLOR_KEY, Color.BLACK);}
    /**
     * Returns null when no URI has been stored, so callers must handle that case.
     */
    public static String getBackgroundUri(Context context) {return getPrefs(context).getString(BACKGROUND_URI_KEY, null);}
    public static void setBackgroundColor(Context context, int color) {getPrefs(context).edit().putInt(BACKGROUND_COLOR_KEY, color).apply();}
    /**
     * A null argument removes the key, per SharedPreferences.Editor.putString, after which
     * getBackgroundUri returns null again.
     */
    public static void setBackgroundUri(Context context, String background_uri) {getPrefs(context).edit().putString(BACKGROUND_URI_KEY, background_uri).apply();}
    public static void setColorful(Context context, boolean colorful) {getPrefs(context).edit().putBoolean(COLORFUL_KEY, colorful).apply();}
    /**
     * Stored separately from the URI; nothing here ties this flag to a URI being present.
     */
    public static void setBackgroundPath(Context context, boolean isBackGroundPath) {getPrefs(context).edit().putBoolean(IS_BACKGROUND_PATH_KEY, isBackGroundPath).apply();}
}
