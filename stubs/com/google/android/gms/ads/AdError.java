// Stand-in for Google Mobile Ads' AdError in this build (no network: nothing here ever fails for real).
package com.google.android.gms.ads;

public class AdError {
}
