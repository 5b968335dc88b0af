// Stand-in for Google Mobile Ads' LoadAdError in this build (no network: loads never fail here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
