/*
 * Renders the live wallpaper with the preview's engine handling, but builds from the background
 * preset, skips frames while paused, and rebuilds the engine when the stored reload flag is set.
 */
package com.cyvelor.fluidwallpaper.wallpaper;

import android.opengl.GLSurfaceView;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;

import javax.microedition.khronos.opengles.GL10;

public class WallpaperRenderer extends PreviewRenderer {
    private static final String TAG2 = "WallpaperRenderer";

    public WallpaperRenderer(GLSurfaceView view) {
        super(view);
    }


    @Override
    public void onDrawFrame(GL10 unused) {
        synchronized (lock) {
            if (!paused) {
                // The flag is cleared before the rebuild, so one request causes one rebuild, and
                // the new engine is then sized with the last surface size.
                if (AppPrefs.isReloadEffect(FluidWallpaperApplication.getAppContext())) {
                    AppPrefs.setReloadEffect(FluidWallpaperApplication.getAppContext(), false);
                    createEffect();
                    if (engine != null)
                        engine.setSize(width, height);
                }

                if (engine != null && engine.isReady()) {
                    // Here each frame calls onResume, where the preview calls onInit.
                    engine.onResume();
                }
            }
        }
    }

    @Override
    protected int getEffectType() {
        return AppPrefs.getBgWallpaperPreset(FluidWallpaperApplication.getAppContext());
    }
}
