/*
 * Drives the live-wallpaper service under Robolectric. An engine is created from
 * MyWallpaperService and made visible, and its GL view's renderer then runs on the main looper.
 * The tests check that the engine draws the background preset rather than the preview one,
 * rebuilds the effect when reload_effect is set, and passes touches to the effect under their
 * pointer ids. They also check that the set-wallpaper hint is sent once across engines. Touch
 * state is read from FluidEngine's private touches map by reflection.
 */
package com.cyvelor.fluidwallpaper.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.PreviewActivity;
import com.cyvelor.fluidwallpaper.effects.FluidEffect3;
import com.cyvelor.fluidwallpaper.effects.FluidEffect9;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An instance field, because the anonymous receiver cannot change a local variable.
     */
    private int hints;

    /**
     * Creates the engine and makes it visible, then idles the main looper so the posted frames
     * build the effect before a test reads it.
     */
    private GLWallpaperService.GLEngine startEngine() {
        MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
        GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    @Test
    public void engineDrawsTheBgPresetReloadsItTakesTouchesAndHintsOnce() throws Exception {
        // 33 is the preview preset and 26 the background one; the engine must show 26, which is
        // FluidEffect9.
        AppPrefs.setWallpaperPreset(context, 33);
        AppPrefs.setBgWallpaperPreset(context, 26);
        // The new-wallpaper flag is what the single hint below is counted against.
        AppPrefs.setNewWallpaperSetFlag(context, true);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                hints++;
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(PreviewActivity.ACTION_SET_WALLPAPER_HINT));

        GLWallpaperService.GLEngine engine = startEngine();
        WallpaperRenderer renderer = engine.glView.renderer;
        assertTrue(renderer.engine instanceof FluidEffect9);
        assertTrue(FluidWallpaperApplication.liveWallpaperActive.get());
        // The hint arrives by local broadcast on the main looper, so it is counted only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hints);
        // A down at 10, 20 must add a touch under pointer id 0.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        assertTrue(touches(renderer.engine).containsKey(0));

        // the preview stores a new preset with reload_effect: the next frame rebuilds the effect
        AppPrefs.setBgWallpaperPreset(context, 33);
        AppPrefs.setReloadEffect(context, true);
        // Hiding and showing again gives the renderer a new frame in which to see the reload flag.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(renderer.engine instanceof FluidEffect3);
        // The flag must be cleared after the rebuild, so later frames keep the new effect.
        assertFalse(AppPrefs.isReloadEffect(context));

        // a second engine (the system restarts the wallpaper) sends no second hint
        engine.onDestroy();
        // onDestroy must clear the app-wide active flag.
        assertFalse(FluidWallpaperApplication.liveWallpaperActive.get());
        // A second engine, created and destroyed with nothing newly stored, must not raise the
        // count.
        startEngine().onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, hints);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void secondPointersArePassedWithTheirOwnIdAndCoordinates() throws Exception {
        AppPrefs.setBgWallpaperPreset(context, 26);
        GLWallpaperService.GLEngine engine = startEngine();
        // Ids 0 and 5 differ from their indexes 0 and 1, so the effect must key touches by id.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 5;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10f;
        coords[1].x = 200f;
        coords[1].y = 300f;
        // With a pointer count of 1, only the first pointer is sent, at x 10, y 0.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        // POINTER_DOWN with index 1 shifted into the action adds pointer id 5 at 200, 300.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        // the second pointer arrives under its id, at its own place (x 200 against the first's 10)
        Map<Integer, FluidEngine.TouchPoint> touches = touches(engine.glView.renderer.engine);
        // 200 is 20 times 10, so pointer 5's posX must be 20 times pointer 0's; this holds only
        // while x maps to posX by a factor with no offset.
        assertEquals(20 * touches.get(0).posX, touches.get(5).posX, 1e-4f);
        // y 300 against 0 gives a smaller posY, so screen y is flipped.
        assertTrue(touches.get(5).posY < touches.get(0).posY);
        // the first finger lifts, then the second: the last up lands on the second's id
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        coords[1].x = 100f;
        // The remaining finger, now at x 100, lifts as index 0 of a one-pointer ACTION_UP, so its
        // id, 5, must come from its properties and not from its index.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, new MotionEvent.PointerProperties[]{props[1]},
                new MotionEvent.PointerCoords[]{coords[1]}, 0, 0, 1f, 1f, 0, 0, 0, 0));
        // 100 is 10 times 10, and pointer 0's entry is still in the map to compare against.
        assertEquals(10 * touches.get(0).posX, touches.get(5).posX, 1e-4f);
        engine.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, FluidEngine.TouchPoint> touches(FluidEngine engine) throws Exception {
        Field f = FluidEngine.class.getDeclaredField("touches");
        f.setAccessible(true);
        return (Map<Integer, FluidEngine.TouchPoint>) f.get(engine);
    }
}
