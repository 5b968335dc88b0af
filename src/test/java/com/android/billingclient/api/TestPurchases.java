// Test-only helper for the Play Billing stand-in (stubs/com/android/billingclient/api): same package, so only
// test code can give the stand-in Play Store a purchase. Without one the stand-in answers unpaid.
package com.android.billingclient.api;

public final class TestPurchases {
    private TestPurchases() {
    }

    /**
     * Holds a PURCHASED product. Unacknowledged, a billing flow for it reports it bought (then the app
     * acknowledges it); acknowledged, a billing flow answers ITEM_ALREADY_OWNED.
     */
    public static void add(String productId, boolean acknowledged) {
        BillingClient.heldPurchases.add(new Purchase(productId, "token-" + productId,
                Purchase.PurchaseState.PURCHASED, acknowledged));
    }

    public static void clear() {
        BillingClient.heldPurchases.clear();
    }
}
