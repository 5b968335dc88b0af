// Stand-in for Play Billing's PurchasesResponseListener in this build (called on the main looper by the stand-in BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
