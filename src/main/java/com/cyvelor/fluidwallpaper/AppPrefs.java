package com.cyvelor.fluidwallpaper;

/**
 * The name the effects and screens use for the app-wide flags and presets that ValueClamp holds.
 */
public class AppPrefs extends ValueClamp {
}
