package com.cyvelor.admoblib;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

/**
 * Banner sizes fitted to the space they are shown in.
 */
public class AdSizeHelper {

    /**
     * An anchored adaptive banner size as wide as the container, or as the display while the
     * container has not been laid out yet.
     */
    public static AdSize getAdaptiveSize(Activity activity, ViewGroup container) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float widthPixels = container != null ? container.getWidth() : 0;
        if (widthPixels == 0) {
            widthPixels = metrics.widthPixels;
        }
        int adWidth = (int) (widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
