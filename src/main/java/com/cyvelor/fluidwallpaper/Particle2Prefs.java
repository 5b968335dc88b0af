/*
 * Stores a dye resolution index, a shading flag and a light-effect amount for one effect in its
 * own private SharedPreferences file. The resolution index is clamped to 0..3 on both write and
 * read and maps to a size through the table. The light-effect value is written as given and only
 * clamped when read.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class Particle2Prefs {
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.particle2shader";
    public static final String DYE_RESOLUTION_KEY = "dye_resolution";
    public static final String SHADING_KEY = "shading";
    public static final String LIGHT_EFFECT_KEY = "light_effect";
    public static final float LIGHT_EFFECT_MIN = 0f, LIGHT_EFFECT_MAX = 1f;

    public static final float[] DYE_RESOLUTION_SIZES = {128f, 256f, 512f, 1024f};

    public static int getDyeResolutionIndex(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2), 0, 3);
    }
    /**
     * Example: default index 2 gives 512, and a stored 5 clamps to 3 and gives 1024.
     */
    public static float getDyeResolution(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2), 0, 3);
        return DYE_RESOLUTION_SIZES[index];
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isShading(Context context) {
        // Shading is on unless it has been turned off.
        return getPrefs(context).getBoolean(SHADING_KEY, true);
    }

    public static float getLightEffect(Context context) {
        // Defaults to 0.5; because setLightEffect saves the raw value, a stored 1.5 is read back
        // as 1.
        return ValueClamp.clampFloat(getPrefs(context).getFloat(LIGHT_EFFECT_KEY, 0.5f), LIGHT_EFFECT_MIN, LIGHT_EFFECT_MAX);
    }

    public static void setDyeResolutionIndex(Context context, int index) {
        index = ValueClamp.clampInt(index, 0, 3);
        getPrefs(context).edit().putInt(DYE_RESOLUTION_KEY, index).apply();
    }

    public static void setLightEffect(Context context, float value) {
        getPrefs(context).edit().putFloat(LIGHT_EFFECT_KEY, value).apply();
    }

    public static void setShading(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(SHADING_KEY, value).apply();
    }
}
