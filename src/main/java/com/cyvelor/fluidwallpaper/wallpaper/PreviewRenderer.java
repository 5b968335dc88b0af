/*
 * Drives a fluid effect engine inside a GLSurfaceView for the settings preview, and serves as the
 * base for the live-wallpaper renderer. The GL thread creates an engine from the stored preset in
 * onSurfaceCreated, sizes it in onSurfaceChanged and calls it on every frame. Setting, touch and
 * control calls from other code go to the current engine when one exists. Particle changes,
 * refreshes and reloads are queued onto the GL thread with queueEvent. Local broadcasts report
 * when an effect is loaded, and when the created engine lacks high precision or is not ready.
 */
package com.cyvelor.fluidwallpaper.wallpaper;

import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.FluidWallpaperApplication;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.WallpaperSettings;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.effects.ColorFluidEffect;
import com.cyvelor.fluidwallpaper.effects.ColorfulFluidEffect;
import com.cyvelor.fluidwallpaper.effects.ColorfulFluidEffect2;
import com.cyvelor.fluidwallpaper.effects.DoubleDyeFluidEffect;
import com.cyvelor.fluidwallpaper.effects.DyeFluidEffect;
import com.cyvelor.fluidwallpaper.effects.DyeFluidEffect2;
import com.cyvelor.fluidwallpaper.effects.DyeFluidEffect3;
import com.cyvelor.fluidwallpaper.effects.FluidColorEffect;
import com.cyvelor.fluidwallpaper.effects.FluidColorEffect2;
import com.cyvelor.fluidwallpaper.effects.FluidDyeEffect;
import com.cyvelor.fluidwallpaper.effects.FluidDyeEffect2;
import com.cyvelor.fluidwallpaper.effects.FluidDyeEffect3;
import com.cyvelor.fluidwallpaper.effects.FluidEffect;
import com.cyvelor.fluidwallpaper.effects.FluidEffect10;
import com.cyvelor.fluidwallpaper.effects.FluidEffect11;
import com.cyvelor.fluidwallpaper.effects.FluidEffect12;
import com.cyvelor.fluidwallpaper.effects.FluidEffect13;
import com.cyvelor.fluidwallpaper.effects.FluidEffect2;
import com.cyvelor.fluidwallpaper.effects.FluidEffect3;
import com.cyvelor.fluidwallpaper.effects.FluidEffect4;
import com.cyvelor.fluidwallpaper.effects.FluidEffect5;
import com.cyvelor.fluidwallpaper.effects.FluidEffect6;
import com.cyvelor.fluidwallpaper.effects.FluidEffect7;
import com.cyvelor.fluidwallpaper.effects.FluidEffect9;
import com.cyvelor.fluidwallpaper.effects.FluidShadingEffect;
import com.cyvelor.fluidwallpaper.effects.FluidSimEffect;
import com.cyvelor.fluidwallpaper.effects.FluidSimEffect2;
import com.cyvelor.fluidwallpaper.effects.FluidSimEffect3;
import com.cyvelor.fluidwallpaper.effects.FluidSimulationEffect;
import com.cyvelor.fluidwallpaper.effects.FluidSplatEffect;
import com.cyvelor.fluidwallpaper.effects.FluidVorticityEffect;
import com.cyvelor.fluidwallpaper.effects.FluidWallpaperEffect;
import com.cyvelor.fluidwallpaper.effects.RainEffect;
import com.cyvelor.fluidwallpaper.effects.RippleEffect;
import com.cyvelor.fluidwallpaper.effects.RippleEffect2;
import com.cyvelor.fluidwallpaper.effects.RippleEffect3;
import com.cyvelor.fluidwallpaper.effects.StarFluidEffect;
import com.cyvelor.fluidwallpaper.effects.TileFluidEffect;
import com.cyvelor.fluidwallpaper.effects.VorticityFluidEffect;
import com.cyvelor.fluidwallpaper.effects.VorticityFluidEffect2;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "PreviewRender";
    /**
     * Broadcast from onSurfaceChanged, reloadEngine and applyParticleResource; the first two send
     * it even when engine is null.
     */
    public static final String WALLPAPER_LOADED_ACTION = "com.cyvelor.fluidwallpaper.wallpaper_loaded";
    /**
     * Broadcast by createEffect when the new engine reports no high precision or is not ready.
     */
    public static final String HARDWARE_NOT_SUPPORTED_ACTION = "com.cyvelor.fluidwallpaper.hardware_not_supported";

    GLSurfaceView surfaceView;
    /**
     * Null before the first surface is created and after releaseEngine; every method here checks
     * for null before using it.
     */
    FluidEngine engine = null;
    /**
     * pendingIsPath and pendingUri hold a background-image request made while no engine with high
     * precision existed. createEffect replays the request once and then clears pendingUri.
     */
    boolean pendingIsPath;
    /**
     * Holds the last non-zero surface size. It stays 0 until onSurfaceChanged receives one, and is
     * reused to size engines that are rebuilt later.
     */
    int width = 0;
    int height = 0;
    String pendingUri = null;

    /**
     * Guards paused. WallpaperRenderer draws inside the same monitor, so a setPaused call waits
     * for a frame in progress to finish.
     */
    Object lock = new Object();
    volatile boolean paused = false;


    public PreviewRenderer(GLSurfaceView view) {
        surfaceView = view;
    }


    /**
     * Calls onCreate only on an engine that supports high precision. Unlike the posted methods,
     * this runs on the caller's thread.
     */
    public void resumeEffect() {
        if (engine != null && engine.supportsHighPrecision()) {
            engine.onCreate();
        }
    }

    /**
     * Runs on the GL thread through postParticleResource. It stores the id in the engine's
     * preferences, calls setSize with the stored dimensions and reports the load, and does nothing
     * when no engine exists.
     */
    private void applyParticleResource(int resId) {
        if (engine != null) {
            WallpaperSettings.setParticleResourceId(engine.getPreferences(), resId);
            engine.setSize(width, height);
            LocalBroadcastManager.getInstance(FluidWallpaperApplication.getAppContext()).sendBroadcast(new Intent(WALLPAPER_LOADED_ACTION));
        }
    }

    public void postParticleResource(int resId) {
        surfaceView.queueEvent(() -> applyParticleResource(resId));
    }

    /**
     * Touch events go straight to the engine on the caller's thread, with no queueing, and are
     * dropped while engine is null.
     */
    public void onTouchDown(final float x, final float y, int id) {
        if (engine != null)
            engine.onTouchDown(x, y, id);
    }

    public void onTouchMove(final float x, final float y, int id) {
        if (engine != null)
            engine.onTouchMove(x, y, id);
    }

    public void onTouchUp(final float x, final float y, int id) {
        if (engine != null)
            engine.onTouchUp(x, y, id);
    }

    public int getTextureResId() {
        // With no engine, falls back to the particle_7 drawable.
        if (engine == null)
            return R.drawable.particle_7;
        return engine.getParticleResourceId();
    }

    public List<ShaderControlsAdapter.ControlItem> getControls() {
        // A null result means no controls, either because there is no engine or because the engine
        // lacks high precision.
        if (engine != null && engine.supportsHighPrecision())
            return engine.getControls();

        return null;
    }

    /**
     * WallpaperRenderer overrides this, so the same createEffect builds the background preset
     * instead of this preview preset.
     */
    protected int getEffectType() {
        return AppPrefs.getWallpaperPreset(FluidWallpaperApplication.getAppContext());
    }

    /**
     * Releases the current engine and creates the one for the selected effect type.
     */
    public void createEffect() {
        // The previous engine's resources are released before a new engine is constructed.
        if (engine != null) {
            engine.releaseResources();
            engine = null;
        }

        int mode = getEffectType();
        // Maps the stored preset number to an engine class; for example, preset 38 builds
        // VorticityFluidEffect2 and preset 3 builds FluidEffect10. Any number without its own
        // case, including 0, 1, 14 to 19 and 21, falls to the default and builds FluidEffect11.
        switch (mode) {
            case 2:
                engine = new ColorfulFluidEffect();
                break;
            case 38:
                engine = new VorticityFluidEffect2();
                break;
            case 37:
                engine = new VorticityFluidEffect();
                break;
            case 9:
                engine = new FluidEffect2();
                break;
            case 35:
                engine = new FluidSplatEffect();
                break;
            case 7:
                engine = new DyeFluidEffect3();
                break;
            case 4:
                engine = new ColorfulFluidEffect2();
                break;
            case 34:
                engine = new FluidEffect4();
                break;
            case 26:
                engine = new FluidEffect9();
                break;
            case 27:
                engine = new FluidSimulationEffect();
                break;
            case 10:
                engine = new FluidSimEffect();
                break;
            case 33:
                engine = new FluidEffect3();
                break;
            case 25:
                engine = new RippleEffect();
                break;
            case 22:
                engine = new RainEffect();
                break;
            case 23:
                engine = new DyeFluidEffect2();
                break;
            case 29:
                engine = new FluidSimEffect3();
                break;
            case 47:
                engine = new FluidEffect5();
                break;
            case 42:
                engine = new FluidEffect7();
                break;
            case 12:
                engine = new FluidEffect6();
                break;
            case 11:
                engine = new FluidDyeEffect();
                break;
            case 13:
                engine = new TileFluidEffect();
                break;
            case 6:
                engine = new FluidDyeEffect3();
                break;
            case 5:
                engine = new FluidSimEffect2();
                break;
            case 30:
                engine = new FluidDyeEffect2();
                break;
            case 24:
                engine = new StarFluidEffect();
                break;
            case 41:
                engine = new FluidColorEffect();
                break;
            case 43:
                engine = new FluidColorEffect2();
                break;
            case 3:
                engine = new FluidEffect10();
                break;
            case 46:
                engine = new DyeFluidEffect();
                break;
            case 36:
                engine = new RippleEffect3();
                break;
            case 40:
                engine = new ColorFluidEffect();
                break;
            case 20:
                engine = new RippleEffect2();
                break;
            case 44:
                engine = new FluidShadingEffect();
                break;
            case 31:
                engine = new FluidEffect();
                break;
            case 39:
                engine = new FluidVorticityEffect();
                break;
            case 8:
                engine = new DoubleDyeFluidEffect();
                break;
            case 45:
                engine = new FluidEffect12();
                break;
            case 28:
                engine = new FluidEffect13();
                break;
            case 32:
                engine = new FluidWallpaperEffect();
                break;
            case 0:
            case 1:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            default:
                engine = new FluidEffect11();
                break;
        }

        // A pending background image is applied only when the new engine is ready; this check does
        // not look at high precision. If the engine is not ready, the request stays pending for
        // the next createEffect.
        if (pendingUri != null && engine.isReady()) {
            engine.setBackgroundImage(pendingIsPath, pendingUri);
            pendingUri = null;
        }

        // The new engine is not sized here; onSurfaceChanged, reloadEngine or WallpaperRenderer's
        // frame handler does that after this returns.
        if (!engine.supportsHighPrecision() || !engine.isReady()) {
            LocalBroadcastManager.getInstance(FluidWallpaperApplication.getAppContext()).sendBroadcast(new Intent(HARDWARE_NOT_SUPPORTED_ACTION));
        }
    }

    /**
     * Leaves engine null, so the forwarding methods do nothing until createEffect runs again.
     */
    public void releaseEngine() {
        if (engine != null) {
            engine.releaseResources();
            engine = null;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread with the new context current, so the engine is built where GL
        // calls can be made.
        createEffect();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A zero dimension is ignored, which keeps the last stored size and skips the broadcast.
        if (width == 0 || height == 0) {
            return;
        }
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);

        // An engine that is not ready is not sized, but the size is still stored and the loaded
        // broadcast still goes out.
        if (engine != null) {
            if (engine.isReady()) {
                engine.setSize(width, height);
            }
        }

        LocalBroadcastManager.getInstance(FluidWallpaperApplication.getAppContext()).sendBroadcast(new Intent(WALLPAPER_LOADED_ACTION));
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // The preview calls onInit on every frame while the engine is ready, and does not look at
        // paused.
        if (engine != null && engine.isReady()) {
            engine.onInit();
        }
    }

    /**
     * setBackgroundColor and setFluidColor are dropped, not stored, when no high-precision engine
     * exists.
     */
    public void setBackgroundColor(int color) {
        if (engine != null && engine.supportsHighPrecision()) {
            engine.setBackgroundColor(color);
        }
    }

    public void setPaused(boolean pause) {
        synchronized (lock) {
            this.paused = pause;
        }
    }

    /**
     * Without a high-precision engine the request is stored instead; a later call overwrites it,
     * so only the latest image is kept.
     */
    public void setBackgroundImage(boolean isPath, String uri) {
        if (engine != null && engine.supportsHighPrecision()) {
            engine.setBackgroundImage(isPath, uri);
        } else {
            pendingIsPath = isPath;
            pendingUri = uri;
        }
    }

    /**
     * Like setBackgroundColor, this is ignored without a high-precision engine.
     */
    public void setFluidColor(int color) {
        if (engine != null && engine.supportsHighPrecision()) {
            engine.setFluidColor(color);
        }
    }


    /**
     * Keeps the current engine and only calls resetTime, whereas reloadEngine below rebuilds it.
     */
    private void refreshEngine() {
        if (engine != null && engine.supportsHighPrecision()) {
            engine.resetTime();
        }
    }

    /**
     * Rebuilds the engine from the preset stored now, sizes it with the last surface size and
     * reports the load.
     */
    private void reloadEngine() {
        createEffect();

        if (engine != null)
            engine.setSize(width, height);

        LocalBroadcastManager.getInstance(FluidWallpaperApplication.getAppContext()).sendBroadcast(new Intent(WALLPAPER_LOADED_ACTION));
    }

    /**
     * queueEvent runs the method on the GL thread, so engine calls stay on the thread that owns
     * the GL context.
     */
    public void postRefresh() {
        surfaceView.queueEvent(this::refreshEngine);
    }

    public void postReload() {
        surfaceView.queueEvent(this::reloadEngine);
    }

    /**
     * The control change reaches the engine on the caller's thread, and then resetTime is queued
     * on the GL thread.
     */
    public void applyControl(ShaderControlsAdapter.ControlItem control) {
        if (engine != null && engine.supportsHighPrecision()) {
            engine.onControlChanged(control);
            postRefresh();
        }
    }
}
