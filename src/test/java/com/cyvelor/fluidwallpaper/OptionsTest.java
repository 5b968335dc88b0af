/*
 * Checks the options screen opened from the preview. Each row in turn starts the expected intent
 * or dialog, the language row stores the chosen language, and the version row shows the build's
 * version. The remove-ads row changes nothing until a purchase is held; after that the app records
 * it, drops that row and hides the ad container. Purchases added through TestPurchases are cleared
 * after each test so none carry into the next.
 */
package com.cyvelor.fluidwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestPurchases;
import com.cyvelor.common.LocaleHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private OptionsActivity options;

    @After
    public void clearStore() {
        TestPurchases.clear();
    }

    /**
     * Rows are found by adapter position among the bound view holders, so the position must be
     * laid out or the holder is null.
     */
    private View row(int position) {
        RecyclerView list = options.findViewById(R.id.common_options_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks a row, runs the looper, and returns the next activity the options screen started, or
     * null if the click started none.
     */
    private Intent click(int position) {
        row(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(options).getNextStartedActivity();
    }

    @Test
    public void imgOptionsOpensTheOptionsWhoseItemsEachAct() {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        preview.findViewById(R.id.img_options).performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), intent.getComponent().getClassName());
        options = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // rows: rate, share, privacy policy, more apps, language, version, remove ads
        assertEquals(Uri.parse("market://details?id=" + options.getPackageName()), click(0).getData());
        Intent share = click(1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertEquals(Uri.parse("https://policy.example/privacy.html"), click(2).getData());
        assertEquals(Uri.parse("market://search?q=pub:SampleStudio"), click(3).getData());
        // The language row starts no activity but opens a list dialog; clicking the item at index
        // 2 stores the language "de".
        assertNull(click(4));
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        languages.getListView().performItemClick(null, 2, 2);
        assertEquals("de", LocaleHelper.getLanguage(options));
        assertTrue(((TextView) row(5).findViewById(R.id.common_option_title)).getText().toString().contains(BuildConfig.VERSION_NAME));
        // The version row only shows the version; clicking it starts nothing.
        assertNull(click(5));

        // remove ads: the stand-in store answers unpaid, then (test code) holds a purchase
        assertNull(click(6));
        // With no purchase held, no progress dialog is left open and nothing is recorded as
        // bought.
        assertNull(options.progressDialog);
        assertFalse(WallpaperSettings.isPurchasedBefore(options));
        TestPurchases.add("remove_ads_for_fluid_live_wallpaper", false);
        // With an unacknowledged purchase held, the billing flow reports it bought. Afterwards the
        // list has six rows instead of seven.
        click(6);
        assertTrue(WallpaperSettings.isPurchasedBefore(options));
        assertEquals(6, ((RecyclerView) options.findViewById(R.id.common_options_list)).getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, options.findViewById(R.id.ad_container).getVisibility());
    }
}
