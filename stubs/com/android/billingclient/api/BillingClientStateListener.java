// Stand-in for Play Billing's BillingClientStateListener in this build: the stand-in connects at once (OK).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
