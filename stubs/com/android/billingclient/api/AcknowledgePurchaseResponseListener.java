// Stand-in for Play Billing's AcknowledgePurchaseResponseListener in this build (called on the main looper by the stand-in BillingClient).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
