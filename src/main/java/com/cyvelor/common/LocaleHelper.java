package com.cyvelor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Stores the language chosen in the options screen and applies it to a context.
 */
public class LocaleHelper {
    private static final String PREFS_NAME = "common_locale";
    private static final String KEY_LANGUAGE = "language";

    /**
     * The chosen language tag, or "" for the system language.
     */
    public static String getLanguage(Context context) {
        return getPrefs(context).getString(KEY_LANGUAGE, "");
    }

    /**
     * Stores a language tag ("" for the system language); it applies to contexts wrapped from now
     * on, so open activities have to be recreated.
     */
    public static void setLanguage(Context context, String language) {
        getPrefs(context).edit().putString(KEY_LANGUAGE, language == null ? "" : language).apply();
    }

    /**
     * Returns base with the chosen language applied, or base itself when none was chosen. Only
     * the given context is used, since this runs in attachBaseContext.
     */
    public static Context wrapContext(Context base) {
        String language = getLanguage(base);
        if (language.isEmpty()) {
            return base;
        }
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
