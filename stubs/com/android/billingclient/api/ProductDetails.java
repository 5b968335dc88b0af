// Stand-in for Play Billing's ProductDetails in this build: the product id and type that were asked for.
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
