// Stand-in for Google Mobile Ads' FullScreenContentCallback in this build: the stand-in ads report
// showed, impression, dismissed in that order when shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
