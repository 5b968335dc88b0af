// Stand-in for Google Mobile Ads' AdSize in this build: a width and height in dp, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        return toPixels(context, width);
    }

    public int getHeightInPixels(Context context) {
        return toPixels(context, height);
    }

    /**
     * An anchored adaptive banner of the given width: the 320x50 shape scaled to that width,
     * kept between 50 and 90 dp high and under 15% of the screen height.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        float screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        int height = Math.max(50, Math.min(90, Math.round(widthDp * 50f / 320f)));
        if (screenHeightDp > 0) {
            height = Math.max(32, Math.min(height, Math.round(screenHeightDp * 0.15f)));
        }
        return new AdSize(widthDp, height);
    }

    private static int toPixels(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
