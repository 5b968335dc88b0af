/*
 * Saves and loads rain quantity, rain size and a dye resolution index in a private
 * SharedPreferences file. Setters clamp each value to its bounds before writing and getters clamp
 * again after reading, so a value outside the bounds never comes back. The dye resolution is kept
 * as an index and turned into a size by getDyeResolution.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class RaindropPrefs {

    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.raindropshader";

    // Keys
    public static final String RAIN_QUANTITY_KEY = "rain_quantity";
    public static final String RAIN_SIZE_KEY = "rain_size";

    /**
     * Ranges for the two rain values; quantity never reaches 0 and size never drops below 0.2.
     */
    public static final float RAIN_QUANTITY_MIN = 0.1f, RAIN_QUANTITY_MAX = 1.0f;
    public static final float RAIN_SIZE_MIN = 0.2f, RAIN_SIZE_MAX = 10.0f;

    public static final String DYE_RESOLUTION_KEY = "dye_resolution";

    // --- Common Getters ---

    public static final float[] DYE_RESOLUTION_SIZES = {128f, 256f, 512f, 1024f};

    public static int getDyeResolutionIndex(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2), 0, 3);
    }
    /**
     * Example: default index 2 gives 512; any stored index below 0 gives 128.
     */
    public static float getDyeResolution(Context context) {
        int index = ValueClamp.clampInt(getPrefs(context).getInt(DYE_RESOLUTION_KEY, 2), 0, 3);
        return DYE_RESOLUTION_SIZES[index];
    }

    // --- Common Setters ---

    public static void setDyeResolutionIndex(Context context, int index) {
        index = ValueClamp.clampInt(index, 0, 3);
        getPrefs(context).edit().putInt(DYE_RESOLUTION_KEY, index).apply();
    }

    /**
     * Clamped before saving, so 0 is stored as 0.1 and 2 as 1.0.
     */
    public static void setRainQuantity(Context context, float value) {
        getPrefs(context).edit().putFloat(RAIN_QUANTITY_KEY, ValueClamp.clampFloat(value, RAIN_QUANTITY_MIN, RAIN_QUANTITY_MAX)).apply();
    }

    public static void setRainSize(Context context, float value) {
        getPrefs(context).edit().putFloat(RAIN_SIZE_KEY, ValueClamp.clampFloat(value, RAIN_SIZE_MIN, RAIN_SIZE_MAX)).apply();
    }

    public static float getRainQuantity(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(RAIN_QUANTITY_KEY, 0.5f), RAIN_QUANTITY_MIN, RAIN_QUANTITY_MAX);
    }

    /**
     * Defaults to 2.2 when nothing is saved.
     */
    public static float getRainSize(Context context) {
        return ValueClamp.clampFloat(getPrefs(context).getFloat(RAIN_SIZE_KEY, 2.2f), RAIN_SIZE_MIN, RAIN_SIZE_MAX);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
