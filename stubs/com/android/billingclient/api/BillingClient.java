// Stand-in for Play Billing's BillingClient in this build: no network, no Play Store. It answers UNPAID:
// it holds no purchases (only test code can add one, see heldPurchases), and a billing flow ends as
// cancelled by the user. Every callback is delivered on the main looper, as on a device.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    /** Purchases the stand-in Play Store holds; empty unless test code fills it (same package). */
    static final List<Purchase> heldPurchases = Collections.synchronizedList(new ArrayList<>());

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub; the library's builder keeps it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds here, while the library answers from the Play Store and can fail.
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        // Details are made for every requested product here; the library returns only products the
        // store knows.
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(heldPurchases);
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    /**
     * An owned, acknowledged product answers ITEM_ALREADY_OWNED; a held unacknowledged one is reported
     * bought through the PurchasesUpdatedListener; otherwise the user cancels.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase held = null;
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
            Purchase purchase = findPurchase(p.productDetails.productId, null);
            if (purchase != null) {
                held = purchase;
            }
        }
        if (held != null && held.isAcknowledged()) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        final Purchase bought = held;
        handler.post(() -> {
            if (purchasesUpdatedListener == null) {
                return;
            }
            if (bought != null) {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        Collections.singletonList(bought));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findPurchase(null, params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    private static Purchase findPurchase(String productId, String purchaseToken) {
        synchronized (heldPurchases) {
            for (Purchase purchase : heldPurchases) {
                if ((productId != null && productId.equals(purchase.productId))
                        || (purchaseToken != null && purchaseToken.equals(purchase.getPurchaseToken()))) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A null listener is accepted here; the library's build() throws when none was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
