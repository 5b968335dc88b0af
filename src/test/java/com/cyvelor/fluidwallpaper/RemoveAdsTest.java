/*
 * Checks the remove-ads purchase flow of PreviewActivity under Robolectric. The remove-ads button
 * records a purchase just when TestPurchases holds the product. A recorded purchase hides the
 * banner, the button and the interstitial. A saved purchase flag with no matching store entry is
 * reset when the preview starts. Tests that need an earlier purchase set the WallpaperSettings
 * flag directly, and the @After hook empties TestPurchases.
 */
package com.cyvelor.fluidwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    /**
     * Product id registered with TestPurchases by the tests that expect a purchase to be found.
     */
    private static final String PRODUCT = "remove_ads_for_fluid_live_wallpaper";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test so products added in one test are gone before the next test starts.
     */
    @After
    public void clearStore() {
        TestPurchases.clear();
    }

    /**
     * Creates, starts and resumes the activity, then drains the main looper so work posted during
     * startup has run before any assertion.
     */
    private PreviewActivity startPreview() {
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void removeAdsButtonBuysOnlyWhatTheStoreHolds() {
        PreviewActivity activity = startPreview();
        View removeAds = activity.findViewById(R.id.btn_remove_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        // First click with an empty store: the flow must end with no progress dialog left open and
        // no purchase recorded.
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the stand-in store answers unpaid: the user cancels, nothing changes
        assertNull(activity.progressDialog);
        assertFalse(WallpaperSettings.isPurchasedBefore(app));

        // Once the product is in the store, the same click must record the purchase in
        // WallpaperSettings.
        TestPurchases.add(PRODUCT, false);
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WallpaperSettings.isPurchasedBefore(app));
    }

    @Test
    public void aPurchaseHidesTheAdParts() {
        // Both the store entry and the saved flag exist before startup, so the startup check keeps
        // the flag and the ad views are hidden.
        TestPurchases.add(PRODUCT, true);
        WallpaperSettings.setPurchasedBefore(app, true);
        PreviewActivity activity = startPreview();
        assertEquals(View.GONE, activity.findViewById(R.id.bannerContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_remove_ads).getVisibility());
        assertFalse(activity.isInterstitialReady());
        assertTrue(WallpaperSettings.isPurchasedBefore(app));
    }

    @Test
    public void aStoredPurchaseTheStoreNoLongerListsIsClearedOnResume() {
        // The flag is saved but TestPurchases is empty, so starting the preview must reset the
        // flag to false.
        WallpaperSettings.setPurchasedBefore(app, true);
        startPreview();
        assertFalse(WallpaperSettings.isPurchasedBefore(app));
    }
}
