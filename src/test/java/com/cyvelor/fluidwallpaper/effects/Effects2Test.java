/*
 * Holds two Robolectric tests of the fluid effects. The first checks that FluidSimEffect3 writes
 * its controls to FluidParticle4Settings rather than to FluidParticle3Settings, and reads them
 * back on reset. The second installs a GLES20 shadow that records the program bound at each
 * glDrawElements call. It uses that record to check that each listed effect's copy pass draws with
 * its copyProgram.
 */
package com.cyvelor.fluidwallpaper.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;

import com.cyvelor.fluidwallpaper.FluidParticle3Settings;
import com.cyvelor.fluidwallpaper.FluidParticle4Settings;
import com.cyvelor.fluidwallpaper.R;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Effects2Test {
    @Test
    public void preset29KeepsItsSettingsApartFromItsTwin28() {
        Context context = RuntimeEnvironment.getApplication();
        FluidSimEffect3 effect = new FluidSimEffect3();
        effect.setSize(1080, 1920);

        // The slider, given 1, is expected to be stored as 0 in FluidParticle4Settings and to
        // leave the FluidParticle3Settings file untouched.
        effect.onControlChanged(new ShaderControlsAdapter.IntSliderItem("dye_resolution", R.string.fluid_quality, 1, 1, 4, true));
        assertEquals(0, FluidParticle4Settings.getDyeResolution(context));
        assertFalse(FluidParticle3Settings.getPreferences(context).contains("dye_resolution"));

        // After the reset reloads settings, the stored 0 must give a dye resolution of 128, and
        // the control must read back 1, so the mapping round-trips.
        effect.resetTime();
        assertEquals(128f, effect.settings.dyeResolution, 0f);
        for (ShaderControlsAdapter.ControlItem item : effect.getControls())
            if (item.getTitle().equals("dye_resolution"))
                assertEquals(1, ((ShaderControlsAdapter.IntSliderItem) item).getValue());
    }

    /** Robolectric's GLES20 shadow, also noting the program in use at each indexed draw. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Program id from the last glUseProgram call; static because the shadow methods are
         * static.
         */
        static int current;
        /**
         * Program bound at each indexed draw, in call order; the test clears it before each
         * effect.
         */
        static final List<Integer> drawPrograms = new ArrayList<>();

        @Implementation
        protected static void glUseProgram(int program) {
            current = program;
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            // Records the bound program and draws nothing, since the base shadow's method is not
            // called.
            drawPrograms.add(current);
        }
    }

    @Test
    @Config(shadows = RecordingGLES20.class)
    public void copyPassDrawsWithTheCopyProgram() {
        // With no background image, the copy pass is the only draw of these frames that uses copyProgram.
        for (FluidBase effect : new FluidBase[]{new FluidEffect(), new FluidEffect3(), new FluidEffect4(),
                new FluidSplatEffect(), new FluidWallpaperEffect()}) {
            effect.setSize(1080, 1920);
            // A fresh record per effect keeps a copy draw from an earlier effect from satisfying
            // this effect's check.
            RecordingGLES20.drawPrograms.clear();
            effect.drawFrame(null);
            // The class name is the failure message, so a failure names the effect whose draws
            // lack its copy program.
            assertTrue(effect.getClass().getSimpleName(), RecordingGLES20.drawPrograms.contains(effect.copyProgram.program));
        }
    }
}
