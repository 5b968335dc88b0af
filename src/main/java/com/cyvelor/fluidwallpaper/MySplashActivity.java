/*
 * Splash screen that runs the base splash setup and then supplies this app's logo and loader
 * colours.
 */
package com.cyvelor.fluidwallpaper;

import android.os.Bundle;

import com.cyvelor.common.SplashActivity;

public class MySplashActivity extends SplashActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLogo(R.mipmap.fluid_wallpaper_logo, R.color.loader_default_color, R.color.loader_default_color);
    }
}
