/*
 * Checks that ColorFluidEffect keeps its background color in its own preferences. The color must
 * appear in the effect's settings as separate channels. It must not be written to the shared
 * FluidShaderSettings prefs.
 */
package com.cyvelor.fluidwallpaper.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.cyvelor.fluidwallpaper.FluidShaderSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Effects1Test {
    @Test
    public void preset40ReadsTheBackgroundColorItsOwnControlStores() {
        ColorFluidEffect effect = new ColorFluidEffect();
        effect.setSize(1080, 1920);

        // Stored in the effect's own file (FluidScPrefs), then reloaded by the reset it triggers.
        effect.setBackgroundColor(0xff336699);
        // 0xff336699 splits into red 0x33, green 0x66 and blue 0x99, with no alpha entry.
        assertArrayEquals(new int[]{0x33, 0x66, 0x99}, effect.settings.backgroundColor);
        assertFalse(FluidShaderSettings.getPrefs(RuntimeEnvironment.getApplication()).contains("background_color"));
    }
}
