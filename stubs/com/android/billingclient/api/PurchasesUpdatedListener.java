// Stand-in for Play Billing's PurchasesUpdatedListener in this build (called on the main looper by the stand-in BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
