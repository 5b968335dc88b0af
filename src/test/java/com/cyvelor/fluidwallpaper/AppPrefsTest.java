package com.cyvelor.fluidwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void previewAndWallpaperPresetsAreKeptApart() {
        assertEquals(1, AppPrefs.getWallpaperPreset(context));
        assertEquals(1, AppPrefs.getBgWallpaperPreset(context));
        AppPrefs.setWallpaperPreset(context, 26);
        AppPrefs.setBgWallpaperPreset(context, 33);
        assertEquals(26, AppPrefs.getWallpaperPreset(context));
        assertEquals(33, AppPrefs.getBgWallpaperPreset(context));
    }

    @Test
    public void flagsStartAsTheServiceExpects() {
        assertFalse(AppPrefs.isReloadEffect(context));
        assertFalse(AppPrefs.isNewWallpaperSetFlag(context));
        assertTrue(AppPrefs.isShowWallpaperKilledHint(context));
        assertTrue(AppPrefs.isPromptReview(context));
        AppPrefs.setReloadEffect(context, true);
        AppPrefs.setShowWallpaperKilledHint(context, false);
        assertTrue(AppPrefs.isReloadEffect(context));
        assertFalse(AppPrefs.isShowWallpaperKilledHint(context));
    }

    @Test
    public void clampsKeepValuesInsideTheirBounds() {
        assertEquals(3, AppPrefs.clampInt(9, 0, 3));
        assertEquals(0.5f, AppPrefs.clampFloat(0.1f, 0.5f, 2f), 0f);
    }
}
