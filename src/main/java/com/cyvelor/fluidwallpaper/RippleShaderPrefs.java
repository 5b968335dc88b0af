/*
 * Persists two ripple settings in a private SharedPreferences file: a buffer size chosen by index
 * from BUFFER_SIZES and a ripple size in 1–95. Getters clamp what they read, so the buffer index
 * lands in 0–3 and defaults to 2, which gives 512, while the ripple size defaults to 75.
 * setRippleSize clamps before storing, whereas setBufferSizeIndex writes the raw index and relies
 * on the getters to clamp it.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class RippleShaderPrefs {
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.vor1shader";
    public static final String KEY_BUFFER_SIZE = "buffer_size";
    public static final String KEY_RIPPLE_SIZE = "ripple_size";
    public static final int[] BUFFER_SIZES={128, 256, 512, 1024};
    public static final int MIN_RIPPLE_SIZE=1;
    public static final int MAX_RIPPLE_SIZE=95;

    public static int getBufferSizeIndex(Context context) {
        final int sindex = getPreferences(context).getInt(KEY_BUFFER_SIZE, 2);
        return ValueClamp.clampInt(sindex, 0, 3);
    }

    public static int getBufferSize(Context context) {
        final int sindex = getPreferences(context).getInt(KEY_BUFFER_SIZE, 2);
        final int index = ValueClamp.clampInt(sindex, 0, 3);
        return BUFFER_SIZES[index];
    }

    public static void setRippleSize(Context context, int r) {
        getPreferences(context).edit().putInt(KEY_RIPPLE_SIZE, ValueClamp.clampInt(r, MIN_RIPPLE_SIZE, MAX_RIPPLE_SIZE)).apply();
    }

    public static int getRippleSize(Context context) {
        return ValueClamp.clampInt(getPreferences(context).getInt(KEY_RIPPLE_SIZE, 75), MIN_RIPPLE_SIZE, MAX_RIPPLE_SIZE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An index of 9 is stored as 9 but read back as 3, giving 1024.
     */
    public static void setBufferSizeIndex(Context context, int sizeIndex) {
        getPreferences(context).edit().putInt(KEY_BUFFER_SIZE, sizeIndex).apply();
    }
}
