// Stand-in for Play Billing's ProductDetailsResponseListener in this build (called on the main looper by the stand-in BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
