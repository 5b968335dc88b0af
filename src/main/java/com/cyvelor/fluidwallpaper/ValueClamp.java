/*
 * Provides the two range-clamping helpers used by the effect preference classes. It also provides
 * get/set pairs for app-wide counters, flags and preset ids kept in the default SharedPreferences
 * file, not in the effects' private files. Every getter supplies its own default when a key is
 * absent. Every setter stores its argument unchecked with apply(). Nothing is cached in fields;
 * all state lives in the preferences store.
 */
package com.cyvelor.fluidwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ValueClamp {
    /**
     * Key strings must stay exactly as written, because changing one leaves previously saved
     * values unreachable under the old name.
     */
    private static final String PROMPT_REVIEW_KEY = "prompt_reivew";
    private static final String LIKE_ASKED_KEY = "like_asked";
    private static final String ENTER_MAIN_COUNT_KEY = "enter_main_count";
    private static final String WALLPAPER_PRESET_KEY = "wallpaper_preset";
    private static final String BG_WALLPAPER_PRESET_KEY = "bg_wallpaper_preset";
    private static final String FORCE_RESIZE_FLAG_KEY = "forece_resize_flag";
    private static final String RELOAD_EFFECT_KEY = "reload_effect";
    private static final String WALLPAPER_AD_REWARDED_KEY = "wallpaper_ad_rewarded";
    private static final String NEW_WALLPAPER_SET_FLAG_KEY = "new_wallpaper_set_flag";
    private static final String SHOW_WALLPAPER_KILLED_HINT_KEY = "show_wallpaper_killed_hint";
    /**
     * Plain int ids with no behaviour in this class; both preset getters fall back to OPTION_1.
     */
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;
    public static final int OPTION_8 = 8;
    public static final int OPTION_9 = 9;
    public static final int OPTION_10 = 10;
    public static final int OPTION_11 = 11;
    public static final int OPTION_12 = 12;
    public static final int OPTION_13 = 13;
    public static final int OPTION_20 = 20;
    public static final int OPTION_22 = 22;
    public static final int OPTION_23 = 23;
    public static final int OPTION_24 = 24;
    public static final int OPTION_25 = 25;
    public static final int OPTION_26 = 26;
    public static final int OPTION_27 = 27;
    public static final int OPTION_28 = 28;
    public static final int OPTION_29 = 29;
    public static final int OPTION_30 = 30;
    public static final int OPTION_31 = 31;
    public static final int OPTION_32 = 32;
    public static final int OPTION_33 = 33;
    public static final int OPTION_34 = 34;
    public static final int OPTION_35 = 35;
    public static final int OPTION_36 = 36;
    public static final int OPTION_37 = 37;
    public static final int OPTION_38 = 38;
    public static final int OPTION_39 = 39;
    public static final int OPTION_40 = 40;
    public static final int OPTION_41 = 41;
    public static final int OPTION_42 = 42;
    public static final int OPTION_43 = 43;
    public static final int OPTION_44 = 44;
    public static final int OPTION_45 = 45;
    public static final int OPTION_46 = 46;
    public static final int OPTION_47 = 47;

    /**
     * Returns 0 until a count has been stored; this class only saves what it is given, so
     * incrementing is up to the caller.
     */
    public static int getEnterMainCount(Context context) {
        return getPreferences(context).getInt(ENTER_MAIN_COUNT_KEY, 0);
    }

    public static boolean isLikeAsked(Context context) {
        return getPreferences(context).getBoolean(LIKE_ASKED_KEY, false);
    }

    /**
     * Defaults to true, so this flag reads as set until setPromptReview(false) is stored.
     */
    public static boolean isPromptReview(Context context) {
        return getPreferences(context).getBoolean(PROMPT_REVIEW_KEY, true);
    }

    public static void setEnterMainCount(Context context, int number) {
        getPreferences(context).edit().putInt(ENTER_MAIN_COUNT_KEY, number).apply();
    }

    public static void setLikeAsked(Context context, boolean asked) {
        getPreferences(context).edit().putBoolean(LIKE_ASKED_KEY, asked).apply();
    }

    public static void setPromptReview(Context context, boolean prompt) {
        getPreferences(context).edit().putBoolean(PROMPT_REVIEW_KEY, prompt).apply();
    }

    /**
     * Returns lower if f is below it, higher if f is above it, and otherwise f. So
     * clampFloat(5.5f, 0f, 4f) is 4f and clampFloat(-1f, 0f, 4f) is 0f. A NaN fails both
     * comparisons and comes back as NaN. The bounds are expected with lower <= higher; if they are
     * reversed, the lower test runs first, so clampFloat(5f, 10f, 3f) gives 10f.
     */
    public static float clampFloat(float f, float lower, float higher) {
        if (f < lower)
            f = lower;
        else if (f > higher)
            f = higher;
        return f;
    }

    /**
     * Same test order as clampFloat: clampInt(9, 0, 3) is 3 and clampInt(-1, 0, 7) is 0. With
     * reversed bounds the result is always one of them: clampInt(5, 10, 3) is 10, while
     * clampInt(12, 10, 3) is 3.
     */
    public static int clampInt(int f, int lower, int higher) {
        if (f < lower)
            f = lower;
        else if (f > higher)
            f = higher;
        return f;
    }

    public static boolean isVersion78(Context context) {
        // The key is an inline literal that disableVersion78 repeats, so the two strings must stay
        // identical. The flag reads true until that method runs.
        return getPreferences(context).getBoolean("VERSION_78", true);
    }

    public static boolean isForceResizeFlag(Context context) {
        return getPreferences(context).getBoolean(FORCE_RESIZE_FLAG_KEY, false);
    }

    public static int getBgWallpaperPreset(Context context) {
        // Returns the stored int as is, or OPTION_1 when unset.
        return getPreferences(context).getInt(BG_WALLPAPER_PRESET_KEY, OPTION_1);
    }

    /**
     * The default file is shared app-wide and separate from the effect classes' private files, so
     * these keys cannot clash with theirs.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getWallpaperPreset(Context context) {
        // Returns the stored int as is, or OPTION_1 when unset.
        return getPreferences(context).getInt(WALLPAPER_PRESET_KEY, OPTION_1);
    }

    public static boolean isNewWallpaperSetFlag(Context context) {
        return getPreferences(context).getBoolean(NEW_WALLPAPER_SET_FLAG_KEY, false);
    }

    public static boolean isReloadEffect(Context context) {
        return getPreferences(context).getBoolean(RELOAD_EFFECT_KEY, false);
    }

    public static void setBgWallpaperPreset(Context context, int bgWallpaperPreset) {
        // Stores any int without checking it against the OPTION constants.
        getPreferences(context).edit().putInt(BG_WALLPAPER_PRESET_KEY, bgWallpaperPreset).apply();
    }

    public static void disableVersion78(Context context) {
        getPreferences(context).edit().putBoolean("VERSION_78", false).apply();
    }

    public static void setForceResizeFlag(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(FORCE_RESIZE_FLAG_KEY, flag).apply();
    }

    public static void setNewWallpaperSetFlag(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(NEW_WALLPAPER_SET_FLAG_KEY, flag).apply();
    }

    public static void setReloadEffect(Context context, boolean reloadEffect) {
        getPreferences(context).edit().putBoolean(RELOAD_EFFECT_KEY, reloadEffect).apply();
    }

    public static void setShowWallpaperKilledHint(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(SHOW_WALLPAPER_KILLED_HINT_KEY, flag).apply();
    }

    public static boolean isShowWallpaperKilledHint(Context context) {
        // Defaults to true, so this flag reads as set until setShowWallpaperKilledHint(false) is
        // stored.
        return getPreferences(context).getBoolean(SHOW_WALLPAPER_KILLED_HINT_KEY, true);
    }

    public static boolean isWallpaperAdRewarded(Context context) {
        return getPreferences(context).getBoolean(WALLPAPER_AD_REWARDED_KEY, false);
    }

    public static void setWallpaperAdRewarded(Context context, boolean wallpaperAdRewarded) {
        getPreferences(context).edit().putBoolean(WALLPAPER_AD_REWARDED_KEY, wallpaperAdRewarded).apply();
    }

    public static void setWallpaperPreset(Context context, int wallpaperPreset) {
        // Stores any int without checking it against the OPTION constants.
        getPreferences(context).edit().putInt(WALLPAPER_PRESET_KEY, wallpaperPreset).apply();
    }
}
