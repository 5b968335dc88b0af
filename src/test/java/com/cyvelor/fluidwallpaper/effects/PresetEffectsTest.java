/*
 * Checks under Robolectric that each wallpaper preset id stored in the app preferences makes the
 * preview renderer build the matching effect class. It also checks that the effect draws, takes
 * touches, stores and reloads its control values, and frees a buffer it replaces. Each test stores
 * a preset, then takes a new renderer through surface creation and a 1080 by 1920 sizing, the
 * order a GL surface calls them. It then reads private fields by reflection, so the assertions
 * depend on the names engine, fluidBuffer and textureId.
 */
package com.cyvelor.fluidwallpaper.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvelor.fluidwallpaper.AppPrefs;
import com.cyvelor.fluidwallpaper.ParticleShaderPrefs;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.Ripple2Prefs;
import com.cyvelor.fluidwallpaper.RipplePrefs;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.engine.FluidEngine;
import com.cyvelor.fluidwallpaper.engine.FrameBufferTexture;
import com.cyvelor.fluidwallpaper.engine.GlTexture;
import com.cyvelor.fluidwallpaper.wallpaper.PreviewRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Presets of the thumbnail grid, built and drawn by the preview renderer as a GL surface would
 * drive it (Robolectric's GLES20 shadows answer the GL calls).
 */
@RunWith(RobolectricTestRunner.class)
public class PresetEffectsTest {
    /**
     * Pairs of preset id and the exact effect class that id must produce. Ids 14 to 19 and 21 are
     * not listed, so nothing here covers them. Each row is read as an Integer then a Class, so a
     * new preset needs both in that order.
     */
    private static final Object[][] PRESETS = {
            {1, FluidEffect11.class}, {2, ColorfulFluidEffect.class}, {3, FluidEffect10.class},
            {4, ColorfulFluidEffect2.class}, {5, FluidSimEffect2.class}, {6, FluidDyeEffect3.class},
            {7, DyeFluidEffect3.class}, {8, DoubleDyeFluidEffect.class}, {9, FluidEffect2.class},
            {10, FluidSimEffect.class}, {11, FluidDyeEffect.class}, {12, FluidEffect6.class},
            {13, TileFluidEffect.class}, {20, RippleEffect2.class}, {22, RainEffect.class},
            {23, DyeFluidEffect2.class}, {24, StarFluidEffect.class}, {25, RippleEffect.class},
            {26, FluidEffect9.class}, {27, FluidSimulationEffect.class}, {28, FluidEffect13.class},
            {29, FluidSimEffect3.class}, {30, FluidDyeEffect2.class}, {31, FluidEffect.class},
            {32, FluidWallpaperEffect.class}, {33, FluidEffect3.class}, {34, FluidEffect4.class},
            {35, FluidSplatEffect.class}, {36, RippleEffect3.class}, {37, VorticityFluidEffect.class},
            {38, VorticityFluidEffect2.class}, {39, FluidVorticityEffect.class}, {40, ColorFluidEffect.class},
            {41, FluidColorEffect.class}, {42, FluidEffect7.class}, {43, FluidColorEffect2.class},
            {44, FluidShadingEffect.class}, {45, FluidEffect12.class}, {46, DyeFluidEffect.class},
            {47, FluidEffect5.class},
    };

    private final Context context = RuntimeEnvironment.getApplication();

    /** The stored preset on a renderer taken through surface creation and sizing. */
    private PreviewRenderer startPreset(int preset) {
        // The preset is written before construction and surface creation, so whichever of these
        // reads it sees the new value.
        AppPrefs.setWallpaperPreset(context, preset);
        PreviewRenderer renderer = new PreviewRenderer(null);
        // Null GL10 and EGLConfig are passed, so these tests hold only while the renderer works
        // through the static GLES20 calls and ignores both arguments.
        renderer.onSurfaceCreated(null, null);
        // This size puts the screen centre at 540, 960, which the touch test uses to reach 0.5,
        // 0.5.
        renderer.onSurfaceChanged(null, 1080, 1920);
        return renderer;
    }

    /**
     * If the private engine field is renamed, every test here fails with NoSuchFieldException.
     */
    private static FluidEngine engineOf(PreviewRenderer renderer) throws Exception {
        Field field = PreviewRenderer.class.getDeclaredField("engine");
        field.setAccessible(true);
        return (FluidEngine) field.get(renderer);
    }

    /**
     * owner must be the class that declares the field, not a subclass, because getDeclaredField
     * does not search superclasses.
     */
    private static Object fieldOf(Class<?> owner, Object object, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void everyOfferedPresetBuildsItsEffectAndDraws() throws Exception {
        AtomicBoolean unsupported = new AtomicBoolean();
        // Local broadcasts are delivered on the main looper, so this receiver runs only when the
        // looper is idled after the loop.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                unsupported.set(true);
            }
        }, new IntentFilter(PreviewRenderer.HARDWARE_NOT_SUPPORTED_ACTION));

        for (Object[] preset : PRESETS) {
            PreviewRenderer renderer = startPreset((Integer) preset[0]);
            // The engine's class is compared exactly, so a subclass of the expected effect fails.
            assertEquals("preset " + preset[0], preset[1], engineOf(renderer).getClass());
            // Three frames run past the first draw, so work done only on later frames is exercised
            // too.
            for (int i = 0; i < 3; i++)
                renderer.onDrawFrame(null);
            renderer.releaseEngine();
        }
        // Delivers any hardware-not-supported broadcast queued during the loop; without it the
        // flag would stay false whatever happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(unsupported.get());
    }

    @Test
    public void touchOnTheRendererReachesTheEffect() throws Exception {
        PreviewRenderer renderer = startPreset(20);
        RippleEffect2 effect = (RippleEffect2) engineOf(renderer);

        // The centre of the 1080 by 1920 surface: 540/1080 = 0.5 and 960/1920 = 0.5 reach iMouse
        // after the next frame.
        renderer.onTouchDown(540, 960, 0);
        renderer.onDrawFrame(null);
        // The same array is read again after the move, so the test relies on the effect updating
        // this float array in place.
        float[] mouse = effect.bufferUniforms.get("iMouse").floatValues;
        assertEquals(0.5f, mouse[0], 1e-4f);
        assertEquals(0.5f, mouse[1], 1e-4f);

        renderer.onTouchMove(270, 480, 0);
        renderer.onDrawFrame(null);
        // 270/1080 = 0.25 for x, while y is flipped: 1 - 480/1920 = 0.75.
        assertEquals(0.25f, mouse[0], 1e-4f);
        assertEquals(0.75f, mouse[1], 1e-4f);
    }

    @Test
    public void controlChangeLandsInTheEffectsOwnPreferencesAndIsReloaded() throws Exception {
        // Preset 25 keeps its sizes in its own file; preset 20's file is left alone.
        RippleEffect ripple = (RippleEffect) engineOf(startPreset(25));
        // Slider value 50, range 1 to 95. The test expects it to be stored through Ripple2Prefs
        // and to leave the ripple_size key in RipplePrefs unset.
        ripple.onControlChanged(new ShaderControlsAdapter.IntSliderItem("ripple_size", R.string.ripple_size, 50, 1, 95, true));
        assertEquals(50, Ripple2Prefs.getRippleSize(context));
        assertFalse(RipplePrefs.getPrefs(context).contains("ripple_size"));
        ripple.resetTime();
        // After resetTime reloads from preferences, a stored size of 50 must show as 1000 in
        // baseValue[0].
        assertEquals(1000f, ripple.baseValue[0], 0f);

        // Preset 44 shows the dye quality it stores and reads.
        FluidShadingEffect shading = (FluidShadingEffect) engineOf(startPreset(44));
        // The slider runs 1 to 4 while the stored index starts at 0, so slider 1 stores index 0,
        // which gives a 128-pixel-wide dye buffer after reset.
        shading.onControlChanged(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, 1, 1, 4, true));
        assertEquals(0, ParticleShaderPrefs.getDyeResolutionIndex(context));
        shading.resetTime();
        assertEquals(128, shading.dye.getWidth());
        // getControls must report the slider value 1 again, not the stored index 0.
        for (ShaderControlsAdapter.ControlItem item : shading.getControls())
            if (item.getTitle().equals("dye_resolution"))
                assertEquals(1, ((ShaderControlsAdapter.IntSliderItem) item).getValue());
    }

    @Test
    public void freshInstallShowsTheResolutionsTheEffectUses() throws Exception {
        // Slider value v selects entry v - 1: dye slider 2 means 256 and sim slider 3 means 128.
        // The sim list falls, so a higher sim slider gives a coarser grid.
        float[] dyeSizes = {128, 256, 512, 1024};
        float[] simSizes = {256, 192, 128, 96, 64, 48, 40, 32};
        // No slider value is written for these presets, so each control's default must match the
        // resolution the effect's settings hold.
        for (int preset : new int[]{9, 12, 37, 38, 39}) {
            FluidBase effect = (FluidBase) engineOf(startPreset(preset));
            for (ShaderControlsAdapter.ControlItem item : effect.getControls()) {
                if (item.getTitle().equals("dye_resolution"))
                    assertEquals("preset " + preset, dyeSizes[((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1], effect.settings.dyeResolution, 0f);
                if (item.getTitle().equals("sim_resolution"))
                    assertEquals("preset " + preset, simSizes[((ShaderControlsAdapter.IntSliderItem) item).getValue() - 1], effect.settings.simResolution, 0f);
            }
        }
    }

    @Test
    public void resetFreesTheBackgroundBufferItReplaces() throws Exception {
        // Preset 36 renders its blurred background anew on each reset, as after every control change.
        FluidEngine effect = engineOf(startPreset(36));
        // fluidBuffer is declared on FluidEngine, so the lookup names that class rather than the
        // effect's own.
        FrameBufferTexture old = (FrameBufferTexture) fieldOf(FluidEngine.class, effect, "fluidBuffer");
        effect.resetTime();
        assertNotSame(old, fieldOf(FluidEngine.class, effect, "fluidBuffer"));
        // The old buffer's textureId must read 0 afterwards, the name GL reserves for no texture;
        // this is how its release is checked.
        assertEquals(0, fieldOf(GlTexture.class, old, "textureId"));
    }
}
