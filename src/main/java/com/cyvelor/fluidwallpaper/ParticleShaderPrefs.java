/*
 * Persists a particle renderer's dye resolution index, light effect strength and shading flag in
 * its own private SharedPreferences file. The resolution is kept as an index clamped to 0–3 and
 * mapped through DYE_RESOLUTIONS, defaulting to 2, which gives 512. The light effect is clamped to
 * 0–1 only on read, because setLightEffect stores its argument unchanged: storing 1.7 leaves 1.7
 * in the file while getLightEffect returns 1.0.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class ParticleShaderPrefs {
    private static final String PREFS_NAME = "com.cyvelor.fluidwallpaper.particleshader";
    public static final String KEY_DYE_RESOLUTION = "dye_resolution";

    public static final String KEY_LIGHT_EFFECT = "light_effect";
    public static final float MIN_LIGHT_EFFECT = 0.0f;
    public static final float MAX_LIGHT_EFFECT = 1.0f;
    public static final String KEY_SHADING = "shading";

    public static final float[] DYE_RESOLUTIONS = {128, 256, 512, 1024};

    public static int getDyeResolutionIndex(Context context) {
        final int sindex = getPreferences(context).getInt(KEY_DYE_RESOLUTION, 2);
        return ValueClamp.clampInt(sindex, 0, 3);
    }

    public static float getDyeResolution(Context context) {
        final int sindex = getPreferences(context).getInt(KEY_DYE_RESOLUTION, 2);
        final int index = ValueClamp.clampInt(sindex, 0, 3);
        return DYE_RESOLUTIONS[index];
    }

    public static void setDyeResolution(Context context, int value) {
        // An index of 5 is saved as 3, so getDyeResolution then returns 1024.
        int clamped = ValueClamp.clampInt(value, 0, 3);
        getPreferences(context).edit().putInt(KEY_DYE_RESOLUTION, clamped).apply();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isShadingEnabled(Context context) {
        // Shading is on when the key has never been written.
        return getPreferences(context).getBoolean(KEY_SHADING, true);
    }

    public static float getLightEffect(Context context) {
        return ValueClamp.clampFloat(getPreferences(context).getFloat(KEY_LIGHT_EFFECT, 0.5f), MIN_LIGHT_EFFECT, MAX_LIGHT_EFFECT);
    }

    public static void setLightEffect(Context context, float lightEffect) {
        getPreferences(context).edit().putFloat(KEY_LIGHT_EFFECT, lightEffect).apply();
    }

    public static void setShadingEnabled(Context context, boolean shadingEnabled) {
        getPreferences(context).edit().putBoolean(KEY_SHADING, shadingEnabled).apply();
    }
}
