// Robolectric host part (test scope, registered in robolectric.properties): Robolectric never attaches a
// WallpaperService.Engine, so the real isPreview() throws a NullPointerException; here it answers false
// (the engine runs as the home-screen wallpaper).
package com.cyvelor.fluidwallpaper.shadows;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    @Implementation
    protected boolean isPreview() {
        return false;
    }
}
