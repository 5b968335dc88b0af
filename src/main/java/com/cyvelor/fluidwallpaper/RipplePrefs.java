/*
 * Keeps a buffer-size choice and a ripple size in a private SharedPreferences file of its own. The
 * buffer size is stored as an index into BUFFER_SIZES and mapped to a size when read. The ripple
 * size is kept within 1..95 both when saved and when loaded.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class RipplePrefs {

    /**
     * A separate file from Ripple2Prefs, so identical key strings hold independent values.
     */
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.rippleshader";

    // Keys
    public static final String BUFFER_SIZE_KEY = "buffer_size";
    public static final String RIPPLE_SIZE_KEY = "ripple_size";

    public static final int RIPPLE_SIZE_MIN = 1, RIPPLE_SIZE_MAX = 95;

    public static final int[] BUFFER_SIZES = {128, 256, 512, 1024};

    public static int getBufferSizeIndex(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(BUFFER_SIZE_KEY, 2), 0, 3);
    }

    public static int getBufferSize(Context context) {
        // Example: with nothing saved the index is 2 and the size is 512.
        int index = ValueClamp.clampInt(getPrefs(context).getInt(BUFFER_SIZE_KEY, 2), 0, 3);
        return BUFFER_SIZES[index];
    }


    public static void setRippleSize(Context context, int value) {
        getPrefs(context).edit().putInt(RIPPLE_SIZE_KEY, ValueClamp.clampInt(value, RIPPLE_SIZE_MIN, RIPPLE_SIZE_MAX)).apply();
    }


    public static int getRippleSize(Context context) {
        return ValueClamp.clampInt(getPrefs(context).getInt(RIPPLE_SIZE_KEY, 65), RIPPLE_SIZE_MIN, RIPPLE_SIZE_MAX);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saved without clamping; reads clamp to 0..3, so a stored -2 yields 128.
     */
    public static void setBufferSizeIndex(Context context, int value) {
        getPrefs(context).edit().putInt(BUFFER_SIZE_KEY, value).apply();
    }
}
