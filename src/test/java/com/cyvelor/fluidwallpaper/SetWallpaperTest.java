/*
 * Drives PreviewActivity's set-as-wallpaper button under Robolectric down both branches, chosen by
 * the static FluidWallpaperApplication.liveWallpaperActive flag. When the wallpaper is not active,
 * the click shows a confirm dialog. Its positive button opens the system live-wallpaper chooser
 * aimed at MyWallpaperService, or shows an error text when nothing can handle it. When the
 * wallpaper is active, the preset is stored in AppPrefs for the running service after an
 * interstitial. Because the flag is static, the @Before and @After hooks both reset it.
 */
package com.cyvelor.fluidwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.cyvelor.fluidwallpaper.wallpaper.MyWallpaperService;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Preset 26 is the value the tests later expect in AppPrefs' background preset, so it must
     * match those assertions.
     */
    @Before
    public void notActive() {
        FluidWallpaperApplication.liveWallpaperActive.set(false);
        AppPrefs.setWallpaperPreset(app, 26);
    }

    @After
    public void leaveNotActive() {
        FluidWallpaperApplication.liveWallpaperActive.set(false);
    }

    /**
     * Creates and resumes the activity, drains its startup work, then clicks the button; each
     * caller handles the dialog or result that follows.
     */
    private PreviewActivity clickSetAsWallpaper() {
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_set_as_wallpaper).performClick();
        return activity;
    }

    @Test
    public void notActiveAsksThenOpensTheChooserForTheService() {
        PreviewActivity activity = clickSetAsWallpaper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser intent must carry ACTION_CHANGE_LIVE_WALLPAPER and name this app's
        // MyWallpaperService as the extra component; the preset and new-wallpaper flag must be
        // stored once it is launched.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(app, MyWallpaperService.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(26, AppPrefs.getBgWallpaperPreset(app));
        assertTrue(AppPrefs.isNewWallpaperSetFlag(app));
    }

    @Test
    public void noChooserShowsTheError() {
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, so the chooser launch fails. The activity must then show error_wpsetter and
        // leave the new-wallpaper flag unset.
        shadowOf(app).checkActivities(true);
        PreviewActivity activity = clickSetAsWallpaper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(OnScreen.waitForText(activity, R.string.error_wpsetter, 1000));
        assertFalse(AppPrefs.isNewWallpaperSetFlag(app));
    }

    @Test
    public void activeStoresThePresetForTheServiceAfterTheInterstitial() {
        FluidWallpaperApplication.liveWallpaperActive.set(true);
        PreviewActivity activity = clickSetAsWallpaper();
        // Captured right after the click, before the main looper runs the ad flow, so
        // assertNotSame below can detect that a new interstitial replaced it.
        InterstitialAd shown = activity.interstitialAd;
        assertTrue(OnScreen.waitForText(activity, R.string.wallpaper_changed, 5000));
        assertEquals(26, AppPrefs.getBgWallpaperPreset(app));
        assertTrue(AppPrefs.isReloadEffect(app));
        // the interstitial was shown, and a new one is loaded after it
        assertTrue(activity.isInterstitialReady());
        assertNotSame(shown, activity.interstitialAd);
    }
}
