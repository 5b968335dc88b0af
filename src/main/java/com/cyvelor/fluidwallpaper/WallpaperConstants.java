/*
 * Holds app-wide constants: the package name, the wallpaper service's class name and a tolerance
 * named EPSILON.
 */
package com.cyvelor.fluidwallpaper;

public class WallpaperConstants {
    public static final String PACKAGE_NAME = "com.cyvelor.fluidwallpaper";
    public static final String WALLPAPER_SERVICE_CLASS = "com.cyvelor.fluidwallpaper.wallpaper.MyWallpaperService";
    public static final double EPSILON = 0.01;
}
