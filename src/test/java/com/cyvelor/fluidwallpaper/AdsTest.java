/*
 * Robolectric tests of the preview screen's ads. One test checks that a banner fills its container
 * and that a preset change leaves a different interstitial behind the loaded one. The other checks
 * that the "requested recently" test covers twenty seconds back from now and rejects request times
 * ahead of the clock.
 */
package com.cyvelor.fluidwallpaper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app-open ad over the splash is part of StartTest. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannerAndAnInterstitialAfterAPresetChange() {
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // Runs the tasks that setup left queued on the main looper, so work posted while the
        // screen was created has run before the banner is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bannerContainer = activity.findViewById(R.id.bannerContainer);
        assertTrue(bannerContainer.getChildAt(0) instanceof AdView);
        assertTrue(bannerContainer.getMinimumHeight() > 0);

        // The loaded instance is kept so the last assertion can show that applying a preset
        // replaced it with another.
        InterstitialAd loaded = activity.interstitialAd;
        assertTrue(activity.isInterstitialReady());
        activity.applyWallpaperPreset();
        // Waits up to two seconds of looper time, in 50 ms steps, for the loaded-wallpaper text to
        // appear.
        assertTrue(OnScreen.waitForText(activity, R.string.wallpaper_loaded, 2000));
        assertNotSame(loaded, activity.interstitialAd);
    }

    @Test
    public void adRequestsCountAsRecentForTwentySeconds() {
        // Only created, not set up, because the check just compares the stored request time with
        // the clock.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).get();
        long now = System.currentTimeMillis();
        // 19 s ago is inside the twenty-second window and 21 s ago is outside it.
        activity.adRequestTime = now - 19000;
        assertTrue(activity.wasAdRequestedRecently());
        activity.adRequestTime = now - 21000;
        assertFalse(activity.wasAdRequestedRecently());
        // a request time ahead of the clock (the clock was set back) doesn't count
        activity.adRequestTime = now + 5000;
        assertFalse(activity.wasAdRequestedRecently());
    }
}
