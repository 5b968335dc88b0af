// Stand-in for Google Mobile Ads' AdLoadCallback in this build: the stand-in ads call onAdLoaded on the main looper.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
