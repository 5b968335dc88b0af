/*
 * Provides the fluid live wallpaper. Each FluidEngine builds on GLEngine's view, requests OpenGL
 * ES 2 with the context kept across pauses, and attaches a WallpaperRenderer that receives every
 * touch. When the feature flag is on, engines that are not previews set an application-wide flag
 * on creation and clear it on destroy. After a new wallpaper is set, the next engine created
 * clears the stored flag and, if the hint preference is on, sends a local broadcast.
 */
package com.cyvelor.fluidwallpaper.wallpaper;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;

import shell.FeatureFlags;

public class MyWallpaperService extends GLWallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new FluidEngine();
    }

    private class FluidEngine extends GLWallpaperService.GLEngine {

        WallpaperRenderer renderer;
        boolean preview = false;

        @Override
        public void onCreate(SurfaceHolder holder) {
            // Must run first, because the base onCreate creates glView, which the following calls
            // use. setEglVersion must also come before attachRenderer.
            super.onCreate(holder);
            // Without this the engine receives no onTouchEvent calls.
            setTouchEventsEnabled(true);
            setEglVersion(2);
            setPreserveContext(true);
            renderer = new WallpaperRenderer(glView);
            attachRenderer(renderer);
            // isPreview is read once here, and onDestroy uses the same value, so only engines that
            // set the liveWallpaperActive flag clear it.
            preview = isPreview();
            if (FeatureFlags.tracksWallpaperEngine() && !preview) {
                FluidWallpaperApplication.liveWallpaperActive.set(true);
            }
            if (AppPrefs.isNewWallpaperSetFlag(getApplicationContext())) {
                // The flag is cleared before the hint check, so later engines skip this block
                // until the flag is set again.
                AppPrefs.setNewWallpaperSetFlag(getApplicationContext(), false);
                if (AppPrefs.isShowWallpaperKilledHint(getApplicationContext())) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.cyvelor.fluidwallpaper.SET_WALLPAPER_HINT"));
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (FeatureFlags.tracksWallpaperEngine() && !preview)
                FluidWallpaperApplication.liveWallpaperActive.set(false);
        }

        @Override
        public void onTouchEvent(MotionEvent ev) {
            // Maps pointer events to the renderer: id 0 for down, the lifting pointer's id for up,
            // the changed pointer's coordinates and id for secondary pointers.
            if (renderer == null) return;
            final int action = ev.getAction();
            final int actionCode = action & MotionEvent.ACTION_MASK;
            final int pointerId;
            if (actionCode == MotionEvent.ACTION_DOWN) {
                pointerId = 0;
                renderer.onTouchDown(ev.getX(), ev.getY(), pointerId);
            } else if (actionCode == MotionEvent.ACTION_MOVE) {
                int pointerCount = ev.getPointerCount();
                // Each active pointer's move is forwarded with its own id.
                for (int i = 0; i < pointerCount; ++i) {
                    renderer.onTouchMove(ev.getX(i), ev.getY(i), ev.getPointerId(i));
                }
            } else if (actionCode == MotionEvent.ACTION_UP) {
                pointerId = ev.getPointerId(0);
                renderer.onTouchUp(ev.getX(), ev.getY(), pointerId);
            } else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
                pointerId = ev.getPointerId(ev.getActionIndex());
                renderer.onTouchDown(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()), pointerId);
            } else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
                pointerId = ev.getPointerId(ev.getActionIndex());
                renderer.onTouchUp(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()), pointerId);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only defers to the base engine; offsets never reach the renderer.
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Pausing and resuming the GL view happen in GLEngine's version.
            super.onVisibilityChanged(visible);
        }
    }
}
