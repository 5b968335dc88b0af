/*
 * Persists the fire shader's options (a buffer size preset, a line width and a power value) in a
 * private SharedPreferences file, using static methods that each take any Context. Line width and
 * power are clamped both before writing and after reading. The buffer size preset is clamped only
 * on read. As a result, the getters return in-range values even when a stored entry came from
 * outside these methods. The buffer size is stored as an index into BUFFER_SIZES and is turned
 * into an actual size only by getBufferSize.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class FireShaderSettings {
    // Settings keys
    public static final String KEY_BUFFER_SIZE = "buffer_size";
    public static final String KEY_LINE_WIDTH = "line_width";
    public static final String KEY_POWER_VALUE = "power_value";
    
    // Default values
    public static final int DEFAULT_BUFFER_SIZE_INDEX = 1;  // Medium (256)
    /**
     * Indexed by the stored preset, so the default index 1 yields 256 and the highest valid index
     * is 2.
     */
    public static final int[] BUFFER_SIZES = {128, 256, 512};
    
    // Shared preferences file name
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.fireshader";
    
    // Limits for settings values
    public static final int MAX_LINE_WIDTH = 20;
    public static final float MIN_POWER_VALUE = 0.1f;
    public static final float MAX_POWER_VALUE = 1.0f;
    
    // Get shared preferences
    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setBufferSizeIndex(Context context, int sizeIndex) {
        // The index is written as given, with no bounds, so a call with 5 stores 5.
        // getBufferSizeIndex reads that back as 2.
        getPreferences(context).edit().putInt(FireShaderSettings.KEY_BUFFER_SIZE, sizeIndex).apply();
    }
    
    // Get current buffer size index
    public static int getBufferSizeIndex(Context context) {
        // A missing entry falls back to index 1. The clamp keeps any stored index within 0..2, so
        // getBufferSize can index BUFFER_SIZES directly.
        return ValueClamp.clampInt(getPreferences(context).getInt(KEY_BUFFER_SIZE, DEFAULT_BUFFER_SIZE_INDEX), 0, BUFFER_SIZES.length - 1);
    }

    public static int getBufferSize(Context context) {
        int index = getBufferSizeIndex(context);
        return BUFFER_SIZES[index];
    }
    
    // Set line width
    public static void setLineWidth(Context context, int width) {
        // Width is pinned to 1..20 before storing, so for example 0 is saved as 1 and 35 as 20.
        getPreferences(context).edit().putInt(KEY_LINE_WIDTH, ValueClamp.clampInt(width, 1, MAX_LINE_WIDTH)).apply();
    }

    // Set power value
    public static void setPowerValue(Context context, float value) {
        getPreferences(context).edit().putFloat(KEY_POWER_VALUE, ValueClamp.clampFloat(value, MIN_POWER_VALUE, MAX_POWER_VALUE)).apply();
    }

    // Get line width
    public static int getLineWidth(Context context) {
        // Defaults to 10, the middle of the 1..20 range, when nothing has been saved yet.
        return ValueClamp.clampInt(getPreferences(context).getInt(KEY_LINE_WIDTH, 10), 1, MAX_LINE_WIDTH);
    }

    // Get power value
    public static float getPowerValue(Context context) {
        // Defaults to 0.2 when unset. The clamp to 0.1..1.0 also bounds entries written directly
        // through getPreferences.
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_POWER_VALUE, 0.2f), MIN_POWER_VALUE, MAX_POWER_VALUE);
    }
}
