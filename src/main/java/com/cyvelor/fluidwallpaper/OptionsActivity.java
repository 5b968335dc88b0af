/*
 * Builds the options screen from inherited list items, and adds a remove-ads entry and a native ad
 * only while WallpaperSettings reports no earlier purchase. Tapping that entry runs startPurchase,
 * which builds a new BillingClient, connects, queries one in-app product and launches the billing
 * flow. The shared progressDialog field shows a spinner until the product query answers. Purchase
 * results come back through purchasesUpdatedListener, which acknowledges each completed purchase.
 * An OK acknowledgement, or an already-owned response at any stage, leads to refreshAfterPurchase,
 * which stores the purchase flag, rebuilds the list without the remove-ads item and hides the ad
 * container.
 */
package com.cyvelor.fluidwallpaper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.cyvelor.common.BaseOptionsActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class OptionsActivity extends BaseOptionsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addItem(ITEM_RATE);
        addItem(ITEM_SHARE);
        addItem(ITEM_PRIVACY_POLICY);
        addItem(ITEM_MORE_APPS);
        addItem(ITEM_LANGUAGE);
        addItem(ITEM_VERSION);
        // The purchase flag is read once here. A purchase made later while this screen is open is
        // handled by refreshAfterPurchase, not by recreating the screen.
        if(!WallpaperSettings.isPurchasedBefore(this)) {
            addItem(REMOVE_ADS_ITEM_ID);
            // The native ad is set up only in this branch, so a user who has already bought
            // remove-ads gets neither the item nor the ad.
            setupNativeAd("YOUR_NATIVE_AD_UNIT_ID", R.color.my_native_ad_bg, R.color.my_native_titile, R.color.my_native_body, R.color.my_native_call_to_action_text, R.color.my_native_call_to_action_bg, R.color.my_native_other_text);
        }

        // getSupportActionBar returns null when the theme supplies no action bar, so any failure
        // while setting the title is ignored and the screen still opens.
        try {
            getSupportActionBar().setTitle(R.string.fluid_app_name);
        }catch(Throwable e){
        }
        setViewBackground(R.color.view_bg_color);
        setTitleTextColor(getResources().getColor(R.color.title_text_color));
        setToolbarColors(R.color.colorPrimary, getResources().getColor(R.color.title_text_color));
    }

    @Override
    protected String getPrivacyPolicyUrl(){
        return "https://policy.example/privacy.html";
    }

    @Override
    protected String getDeveloperName(){
        return "SampleStudio";
    }

    @Override
    protected String getItemTitle(int type){
        // Only the remove-ads id is handled here. Every other id falls through to the base class,
        // so a new custom item needs its own case in this method, in getItemIcon and in
        // onItemClick.
        switch(type){
            case REMOVE_ADS_ITEM_ID:
                return getResources().getString(R.string.remove_ads);
            default:
                return super.getItemTitle(type);
        }
    }

    @Override
    protected int getItemIcon(int type){
        switch(type){
            case REMOVE_ADS_ITEM_ID:
                return R.drawable.ic_purchase;
            default:
                return super.getItemIcon(type);
        }
    }

    @Override
    protected void onItemClick(int type){
        // Clicking remove-ads starts the billing sequence, and all other ids keep their base-class
        // behaviour.
        switch(type){
            case REMOVE_ADS_ITEM_ID:
                startPurchase();
                break;
            default:
                super.onItemClick(type);
                break;
        }
    }

    //***********************************************************
    // Purchasing parts
    //***********************************************************

    private BillingClient billingClient;
    /**
     * Receives results from the flow started by launchBillingFlow. ITEM_ALREADY_OWNED unlocks the
     * app at once without any acknowledgement. An OK result with a non-null list sends each
     * purchase to acknowledgePurchase. Any other code, such as a user cancel, is ignored without a
     * message.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                refreshAfterPurchase();
            }else {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
                    for (Purchase p: purchases) {
                        acknowledgePurchase(p);
                    }
                }
            }
        }
    };

    /**
     * One listener is shared by every acknowledgement request and forwards to onAcknowledgeResult.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = result -> onAcknowledgeResult(result);

    /**
     * A non-OK acknowledgement is dropped silently, so the purchase flag is not set and the list
     * keeps the remove-ads item.
     */
    private void onAcknowledgeResult(BillingResult billingResult){
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Purchase successful
            refreshAfterPurchase();
        }
    }

    /**
     * Stores the purchase flag first so later screens skip the ads. It then rebuilds the list with
     * the same six items that onCreate adds, minus remove-ads, and notifies the adapter so the
     * list redraws.
     */
    void refreshAfterPurchase(){
        WallpaperSettings.setPurchasedBefore(OptionsActivity.this, true);
        itemAdapter.clearItems();
        addItem(ITEM_RATE);
        addItem(ITEM_SHARE);
        addItem(ITEM_PRIVACY_POLICY);
        addItem(ITEM_MORE_APPS);
        addItem(ITEM_LANGUAGE);
        addItem(ITEM_VERSION);
        itemAdapter.notifyDataSetChanged();
        // The layout may have no ad container, so the view is null-checked before it is hidden.
        View adContainer = (ViewGroup)findViewById(R.id.ad_container);
        if(adContainer!=null){
            adContainer.setVisibility(View.INVISIBLE); // hidden but keeps its space
        }
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are sent. Pending
     * purchases are skipped, and an already acknowledged purchase never reaches
     * refreshAfterPurchase through this path.
     */
    void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // This needs the billingClient built in startPurchase, so it must not run before
                // that method has been called. The answer arrives in acknowledgeListener.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
            }
        }
    }

    /**
     * Item id for the remove-ads entry. It must not equal any base-class item id, because
     * getItemTitle, getItemIcon and onItemClick check it before deferring to the base class.
     */
    protected static final int REMOVE_ADS_ITEM_ID = 6;
    /**
     * Each call builds and connects a new BillingClient and stores it in the field, which the
     * acknowledgement code then uses. The spinner is shown before connecting and is dismissed on
     * every branch of the setup and query callbacks.
     */
    public void startPurchase(){
        showProgress(R.string.connecting_to_server);

        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The product query runs only after an OK setup. Any other setup code closes the
                // spinner and shows a generic error.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Requests exactly one one-time (INAPP) product by its id.
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            ImmutableList.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId("remove_ads_for_fluid_live_wallpaper")
                                                            .setProductType(BillingClient.ProductType.INAPP)
                                                            .build()
                                            )
                                    )
                                    .build();

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                             List<ProductDetails> productDetails) {
                            // An already-owned answer unlocks the app here without launching the
                            // flow.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                                refreshAfterPurchase();
                                dismissProgress();
                            }else if(productDetails.size() == 1 && (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)){
                                // Reached only when the query is OK and returns exactly one
                                // product. An empty list, or a list with more than one product,
                                // goes to the error branch below.
                                ProductDetails pd = productDetails.get(0);

                                ImmutableList productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(pd)
                                                        .build()
                                        );

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                // launchBillingFlow returns the launch result straight away, and
                                // the purchase outcome arrives later in purchasesUpdatedListener.
                                // That is why the spinner closes right after the launch.
                                BillingResult billingResult1 = billingClient.launchBillingFlow(OptionsActivity.this, billingFlowParams);
                                dismissProgress();
                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                                    refreshAfterPurchase();
                                }else if(billingResult1.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    // Any failed launch other than already-owned shows a generic
                                    // error.
                                    showMessage(R.string.error_happens);
                                }
                            }else{
                                // Covers a non-OK query, or a product count other than one.
                                dismissProgress();
                                showMessage(R.string.error_happens);
                            }
                        }
                    });
                } else {
                    dismissProgress();
                    showMessage(R.string.error_happens);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // The next startPurchase call builds a new client and connects again.
                showMessage(R.string.connection_failed);
            }
        });
    };

    /**
     * One dialog is shared by all the showProgress variants. Null means no dialog is showing, and
     * dismissProgress resets the field to null so the next call creates a new dialog.
     */
    protected ProgressDialog progressDialog;
    protected void showProgress(int resId){
        showProgress(getResources().getString(resId));
    }

    protected void showProgress(int resId, DialogInterface.OnCancelListener cancelListener){
        showProgress(getResources().getString(resId), cancelListener);
    }

    /**
     * If a dialog is already open, only its text changes, so repeated calls reuse one spinner. A
     * newly created dialog cannot be cancelled by the user.
     */
    protected void showProgress(@NonNull String s) {
        if(progressDialog != null)
            updateProgressMessage(s);
        else {
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage(s);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Differs from the one-argument form in that a new dialog stays cancelable and gets
     * cancelListener. If a dialog already exists, only the message is updated and the listener is
     * not attached.
     */
    protected void showProgress(@NonNull String s, DialogInterface.OnCancelListener cancelListener) {
        if(progressDialog != null)
            updateProgressMessage(s);
        else {
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage(s);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
        }
    }

    protected void showNonCancelableProgress(int resId){
        showNonCancelableProgress(getResources().getString(resId));
    }

    /**
     * Same effect as showProgress(String): an existing dialog only gets new text.
     */
    protected void showNonCancelableProgress(@NonNull String s) {
        if(progressDialog != null)
            updateProgressMessage(s);
        else {
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage(s);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

    /**
     * Falls back to a Toast when the content view is not found.
     */
    protected void showSnackbar(@NonNull String info){
        View container = findViewById(android.R.id.content);
        if(container != null)
            Snackbar.make(container, info, Snackbar.LENGTH_SHORT).show();
        else
            Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    protected void showMessage(int resId){
        showSnackbar(getResources().getString(resId));
    }

    /**
     * Any exception from dismiss is ignored. The field is still cleared afterwards, so a later
     * showProgress builds a new dialog.
     */
    protected void dismissProgress() {
        if(progressDialog!=null) {
            try {
                progressDialog.dismiss();
            }catch(Throwable ignored){}
            progressDialog=null;
        }
    }

    /**
     * Does nothing when no dialog exists, and any exception from setMessage is swallowed.
     */
    protected void updateProgressMessage(String s) {
        if(progressDialog!=null)
            try{
                progressDialog.setMessage(s);
            }catch(Throwable ignored){}
    }

}
