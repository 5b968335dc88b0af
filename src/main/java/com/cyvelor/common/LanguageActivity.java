package com.cyvelor.common;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity shown in the language chosen in the options screen.
 */
public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }
}
