/*
 * Runs the interactive preview screen for a live fluid wallpaper. A GLWallpaperPreview draws the
 * effect, and the integer viewState switches the screen between plain preview, a settings list, a
 * preset grid and fullscreen; updateViewState applies each mode by changing view visibility. The
 * settings and preset adapters call back through ControlListener, which forwards control changes
 * to the preview and opens the color, palette and image pickers. selectedControlPosition carries
 * the row that opened a picker to the callback that gets its result. Applying a preset, a particle
 * or the wallpaper shows a progress dialog, waits a short delay and then shows an interstitial ad
 * or a snackbar. Play Billing sells the ad-free product and, on resume, rechecks a recorded
 * purchase.
 */
package com.cyvelor.fluidwallpaper;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import com.android.billingclient.api.QueryPurchasesParams;
import com.cyvelor.admoblib.AdSizeHelper;
import com.cyvelor.common.materialdlg.MaterialDialogHelper;
import com.cyvelor.common.widget.expandablerecyclerview.ExpandableDividerDecoration;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.ControlItem;
import com.cyvelor.fluidwallpaper.controls.ShaderControlsAdapter.ControlListener;
import com.cyvelor.fluidwallpaper.controls.ThumbnailAdapter;
import com.cyvelor.fluidwallpaper.wallpaper.GLWallpaperPreview;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import shell.FeatureFlags;

/**
 * Serves as the ControlListener for the settings and preset adapters and as the
 * ColorPickerDialogListener for color dialogs, so all picker results come back to this activity.
 */
public class PreviewActivity extends BaseActivity implements ControlListener, ColorPickerDialogListener {
    private final static String TAG = "PreviewActivity";
    private final static String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public final static String OTHER_AD_UNIT_ID = "YOUR_OTHER_AD_UNIT_ID";
    /**
     * These are the values of viewState. Any other value falls into the default branch of
     * updateViewState and is shown as preview.
     */
    private final static int VIEW_STATE_PREVIEW = 0;
    private final static int VIEW_STATE_SETTINGS = 1;
    private final static int VIEW_STATE_PRESETS = 2;
    private final static int VIEW_STATE_FULLSCREEN = 3;

    /**
     * Local broadcast action that this activity's receiver listens for; receiving it opens the
     * set-wallpaper hint dialog.
     */
    public final static String ACTION_SET_WALLPAPER_HINT = "com.cyvelor.fluidwallpaper.SET_WALLPAPER_HINT";
    /**
     * Color dialogs get their id from setDialogId(btnIndex). onColorSelected treats
     * DIALOG_ID_PRIMARY as the background color and every other id as a fluid color.
     */
    private static final int DIALOG_ID_PRIMARY = 0;
    private static final int DIALOG_ID_SECONDARY = 1;
    private static final int DIALOG_ID_TERTIARY = 2;
    GLWallpaperPreview preview;
    BroadcastReceiver wallpaperReceiver;
    InterstitialAd interstitialAd;
    AdView bannerAd;
    ViewGroup bannerContainer;
    FirebaseAnalytics analytics;
    /**
     * Current screen mode. onSaveInstanceState saves it under VIEW_STATE_ID and onCreate restores
     * it, so the mode survives recreation such as a rotation.
     */
    int viewState;
    // which snackbar to show once the interstitial is dismissed: 0 wallpaper changed, 1 wallpaper loaded, else particle changed
    int adAction;
    /**
     * Adapter position of the control row that opened the latest picker. The particle button sets
     * it to -1, which keeps applyParticle from updating any row.
     */
    int selectedControlPosition;
    /**
     * Wall-clock milliseconds of the last interstitial load request. It is reset to 0 when that
     * load succeeds or fails, and wasAdRequestedRecently compares against it so requests don't
     * stack.
     */
    long adRequestTime;

    /**
     * Null until the settings view is first opened, and replaced each time it opens, so the
     * callbacks check it before updating rows.
     */
    ShaderControlsAdapter settingsAdapter;
    /**
     * checkPurchases and startPurchase each build a new client here, and acknowledgePurchase uses
     * whichever was built last.
     */
    private BillingClient billingClient;
    ActivityResultLauncher<Intent> imagePickerLauncher;

    /**
     * The listeners and the result launcher are built in the constructor because
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    public PreviewActivity() {
        this.adRequestTime = 0;
        this.viewState = VIEW_STATE_PREVIEW;
        // Registered in onCreate for three actions. hardware_not_supported offers a support email,
        // the hint action shows the hint dialog, and any other action refreshes the visible
        // controls.
        this.wallpaperReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                if("com.cyvelor.fluidwallpaper.hardware_not_supported".equals(intent.getAction())) {
                    // Confirming the dialog opens an email composer through sendSupportEmail;
                    // cancelling does nothing.
                    MaterialDialogHelper.showConfirmDialog(PreviewActivity.this, R.string.hardware_not_supported, R.string.common_dialog_ok, R.string.common_dialog_cancel, (d) -> sendSupportEmail(d), null);
                } else if(ACTION_SET_WALLPAPER_HINT.equals(intent.getAction())) {
                    showSetWallpaperHint();
                } else {
                    // The only other registered action is wallpaper_loaded. Refreshing here
                    // re-reads the particle id for the particle button when the screen is in
                    // preview.
                    updateViewState();
                }
            }

            // Returns Unit because the dialog helper takes a Kotlin function as the confirm
            // callback.
            private Unit sendSupportEmail(MaterialDialog dlg) {
                FeatureFlags.sendEmail(PreviewActivity.this, "feedback@example.com");
                return Unit.INSTANCE;
            }
        };
        // Receives the outcome of launchBillingFlow. ITEM_ALREADY_OWNED marks the purchase at
        // once. OK acknowledges each purchase, and the purchase counts as done only when
        // onAcknowledgeResult sees success. Other codes, such as a user cancel, are ignored.
        this.purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    onPurchaseCompleted();
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList != null) {
                    for (Purchase purchase : purchasesList) {
                        acknowledgePurchase(purchase);
                    }
                }
            }
        };

        this.acknowledgeListener = this::onAcknowledgeResult;
        // Image picker results arrive here. onImagePicked records the requesting row in
        // selectedControlPosition before it launches the picker.
        this.imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(@NonNull ActivityResult result) {
                        // A successful result must carry both an intent and a data URI; if either
                        // is missing the user sees the load error. The URI's path string is passed
                        // to the preview as the file path of the background image.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data == null) {
                                showSnackbar(R.string.load_image_failed);
                                return;
                            }
                            Uri fileUri = data.getData();
                            if (fileUri == null) {
                                showSnackbar(R.string.load_image_failed);
                                return;
                            }
                            if (settingsAdapter != null) {
                                // Checks the image toggle on the row that asked for the image, so
                                // the settings list matches the new background.
                                settingsAdapter.checkImageToggle(selectedControlPosition);
                            }
                            if (preview != null) {
                                preview.setBackgroundImage(true, fileUri.getPath());
                            }
                        } else if (result.getResultCode() == ImagePicker.RESULT_ERROR) {
                            Intent data = result.getData();
                            if (data != null) {
                                String error = data.getStringExtra("extra.error");
                                if (error != null) {
                                    FirebaseCrashlytics.getInstance().recordException(new Throwable("image picker err:"+error));
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Hides the navigation and status bars using the legacy system UI flags and, where
     * FeatureFlags reports support, the WindowInsetsController. The decor view turns black behind
     * the content. Any Throwable is swallowed, so a failing call leaves the bars as they were.
     */
    private void enterFullscreen() {
        try {
            View decorView = getWindow().getDecorView();
            decorView.setBackgroundColor(Color.BLACK);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // getWindowInsetsController and setDecorFitsSystemWindows exist only on newer platform
            // levels, so they are guarded by this check.
            if(FeatureFlags.supportsWindowInsetsController()) {
                decorView.getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                decorView.getWindowInsetsController().hide(WindowInsets.Type.statusBars());
                getWindow().setDecorFitsSystemWindows(false);
            }
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared before the
            // fullscreen flag is added.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Throwable throwable) {

        }
    }

    /**
     * Reverses enterFullscreen: restores the status bar, makes the decor view transparent and lets
     * the content fit inside the system windows again. Errors are swallowed in the same way.
     */
    private void exitFullscreen() {
        try {
            View decorView = getWindow().getDecorView();
            decorView.setBackgroundColor(Color.TRANSPARENT);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if(FeatureFlags.supportsWindowInsetsController()) {
                decorView.getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                decorView.getWindowInsetsController().show(WindowInsets.Type.statusBars());
                getWindow().setDecorFitsSystemWindows(true);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } catch (Throwable throwable) {

        }
    }

    /**
     * Opens the store rating page and turns the prompt off for good, then removes the rating card
     * from its container.
     */
    private void onRateAction(ViewGroup rateContainer, View clickedView) {
        FeatureFlags.openRatePage(this);
        AppPrefs.setPromptReview(this, false);
        rateContainer.removeAllViews();
        rateContainer.requestLayout();
    }

    /**
     * Saves enterCount + 1 so the count no longer matches the prompt rule. For example, a count of
     * 2 becomes 3; later entries at 3, 4, 5 and 6 only increment it, and the entry that reads 7
     * shows the card again.
     */
    private void onRateLater(int enterCount, ViewGroup rateContainer, View clickedView) {
        AppPrefs.setEnterMainCount(this, enterCount + 1);
        rateContainer.removeAllViews();
        rateContainer.requestLayout();
    }

    /**
     * Turns the prompt off without changing the entry count, then removes the card.
     */
    private void onRateNoThanks(ViewGroup rateContainer, View clickedView) {
        AppPrefs.setPromptReview(this, false);
        rateContainer.removeAllViews();
        rateContainer.requestLayout();
    }

    /**
     * The purchase is recorded only when Play confirms the acknowledgement. A failed
     * acknowledgement leaves the stored flag as it was.
     */
    private void onAcknowledgeResult(BillingResult billingResult) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onPurchaseCompleted();
        }
    }

    /**
     * Fullscreen is left through the back key, which resets viewState to preview.
     */
    private void onFullscreenClicked(View v) {
        viewState = VIEW_STATE_FULLSCREEN;
        updateViewState();
    }

    /**
     * -1 tells applyParticle that the palette was opened from the preview button and not from a
     * settings row.
     */
    private void onParticleClicked(View v) {
        selectedControlPosition = -1;
        ColorPaletteDialogs.showPaletteDialog(PreviewActivity.this, preview.getParticleId());
    }

    private void onCloseClicked(View v) {
        viewState = VIEW_STATE_PREVIEW;
        updateViewState();
    }

    /**
     * The adjustment button toggles the settings view: pressing it again from settings goes back
     * to preview, and from any other mode it opens settings.
     */
    private void onAdjustmentClicked(View view) {
        if(viewState == VIEW_STATE_SETTINGS)
            viewState = VIEW_STATE_PREVIEW;
        else
            viewState = VIEW_STATE_SETTINGS;
        updateViewState();
    }

    /**
     * Toggles the preset grid in the same way as the adjustment button toggles settings.
     */
    private void onWallpaperListClicked(View v) {
        if(viewState == VIEW_STATE_PRESETS)
            viewState = VIEW_STATE_PREVIEW;
        else
            viewState = VIEW_STATE_PRESETS;
        updateViewState();
    }

    private void onOptionsClicked(View view) {
        startActivity(new Intent(this, OptionsActivity.class));
    }

    private void onRemoveAdsClicked(View view) {
        startPurchase();
    }

    private void onSetAsWallpaperClicked(View view) {
        onSetWallpaperClicked();
    }

    /**
     * ImagePicker.createIntent calls this with the prepared intent. It remembers the row and
     * launches through the registered launcher, so the result reaches the constructor callback.
     */
    private Unit onImagePicked(int position, Intent data) {
        selectedControlPosition = position;
        imagePickerLauncher.launch(data);
        return Unit.INSTANCE;
    }

    private Unit showFeedbackEmail(MaterialDialog materialDialog) {
        FeatureFlags.sendEmail(this, "feedback@example.com");
        return Unit.INSTANCE;
    }


    private Unit onExitConfirmed(MaterialDialog materialDialog) {
        finish();
        return null;
    }

    private Unit onRateConfirmed(MaterialDialog materialDialog) {
        FeatureFlags.openRatePage(this);
        return Unit.INSTANCE;
    }

    /**
     * Runs after the delay set by onSetWallpaperClicked. It copies the current preset into the
     * background-wallpaper preset and sets the reload-effect preference. It then shows the
     * interstitial only for unpaid users with a loaded ad; otherwise it shows the
     * wallpaper-changed snackbar directly.
     */
    private void applyWallpaperSettings() {
        AppPrefs.setBgWallpaperPreset(FluidWallpaperApplication.getAppContext(), AppPrefs.getWallpaperPreset(FluidWallpaperApplication.getAppContext()));
        AppPrefs.setReloadEffect(FluidWallpaperApplication.getAppContext(), true);
        dismissProgressDialog();
        if(isInterstitialReady() && !WallpaperSettings.isPurchasedBefore(this)) {
            // adAction 0 makes the dismissal callback show the wallpaper-changed snackbar after
            // the ad closes.
            adAction = 0;
            interstitialAd.show(this);
        } else {
            showSnackbar(R.string.wallpaper_changed);
        }
    }

    /**
     * Checkbox dialog shown after a successful set. Ticking "don't show again" clears the
     * preference, so the dialog stops appearing.
     */
    void showSetWallpaperHint() {
        MaterialDialogHelper.showCheckboxDialog(this,
                getResources().getString(R.string.set_wallpaper_successful_hint),
                false,
                R.string.csd_dont_show_this_again,
                R.string.common_dialog_ok,
                -1,
                (d, s) -> onSetWallpaperHintResult(d, s),
                null);
    }

    private Unit onSetWallpaperHintResult(MaterialDialog materialDialog, boolean checked) {
        if(checked)
            AppPrefs.setShowWallpaperKilledHint(this, false);
        return Unit.INSTANCE;
    }

    /**
     * Adds a fresh AdView to the container before asking AdSizeHelper for an adaptive size based
     * on that container. The container's minimum height is set to the ad height, so the layout
     * does not jump when the ad arrives.
     */
    private void loadBannerAd() {
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bannerContainer.removeAllViews();
        bannerContainer.addView(bannerAd);
        AdSize adSize = AdSizeHelper.getAdaptiveSize(this, bannerContainer);
        bannerAd.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
        bannerContainer.setMinimumHeight(adSize.getHeightInPixels(this));
    }

    /**
     * For paid users the container is simply hidden. Otherwise the load is posted so it runs after
     * the first layout pass, when the container has its size for the adaptive banner.
     */
    private void setupBanner() {
        bannerContainer = findViewById(R.id.bannerContainer);
        if(WallpaperSettings.isPurchasedBefore(this)) {
            bannerContainer.setVisibility(View.GONE);
        } else {
            bannerContainer.post(this::onBannerLayoutReady);
        }
    }

    /**
     * The timestamp is set before the purchase check, so a paid user also counts as having just
     * requested. Once loaded, the ad is stored and the timestamp cleared. Every full-screen
     * callback sets the field back to null, so one ad object is never shown twice.
     */
    private void loadInterstitialAd() {
        adRequestTime = System.currentTimeMillis();
        if (WallpaperSettings.isPurchasedBefore(this))
            return;
        AdRequest adRequest = new AdRequest.Builder().build();
        // A registered test device gets a toast as a visible marker.
        if(adRequest.isTestDevice(this)){
            Toast.makeText(this, "test",Toast.LENGTH_LONG).show();
        }
        InterstitialAd.load(this,
                INTERSTITIAL_AD_UNIT_ID,
                adRequest,
                new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd _interstitialAd) {
                super.onAdLoaded(_interstitialAd);
                interstitialAd = _interstitialAd;
                // With the timestamp cleared, wasAdRequestedRecently turns false, so a new load
                // may start as soon as this ad is used up.
                adRequestTime = 0L;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        interstitialAd = null;
                        // adAction was set by the caller that showed the ad: 0 from
                        // applyWallpaperSettings, 1 from applyWallpaperPreset. Any other value
                        // shows the particle message.
                        if(adAction == 0)
                            showSnackbar(R.string.wallpaper_changed);
                        else if(adAction == 1)
                            showSnackbar(R.string.wallpaper_loaded);
                        else
                            showSnackbar(R.string.particle_changed);
                        // Preloads the next ad right after dismissal unless a request went out in
                        // the last 20 s.
                        if(!wasAdRequestedRecently())
                            loadInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        interstitialAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Clearing both fields lets the next trigger, such as onResume or an apply, retry
                // at once.
                interstitialAd = null;
                adRequestTime = 0L;
            }
        });
    }

    boolean isInterstitialReady() {
        return interstitialAd != null;
    }

    /**
     * Uses the same horizontal divider drawable for group rows, first child rows and other child
     * rows of an expandable list.
     */
    public static void addDividerDecoration(Context context, RecyclerView recyclerView) {
        ExpandableDividerDecoration itemDecoration = new ExpandableDividerDecoration(context, LinearLayoutManager.VERTICAL);
        itemDecoration
                .setGroupDrawable(context.getResources().getDrawable(R.drawable.horizontal_divider))
                .setFirstChildDrawable(context.getResources().getDrawable(R.drawable.horizontal_divider))
                .setChildDrawable(context.getResources().getDrawable(R.drawable.horizontal_divider));
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * The RecyclerView is reused across visits and item decorations accumulate, so the divider is
     * added only when none exists yet. A new adapter is created on every visit.
     */
    void showSettingsList() {
        RecyclerView recyclerView = findViewById(R.id.settings_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (recyclerView.getItemDecorationCount() == 0)
            addDividerDecoration(this, recyclerView);
        recyclerView.setAdapter(settingsAdapter = new ShaderControlsAdapter(this));
    }

    /**
     * Two paths. If this app's live wallpaper is not active, the current preset is saved as the
     * background preset and a dialog leads to the system wallpaper chooser. If it is active, the
     * new settings are applied after a delay so an interstitial has time to load.
     */
    private void onSetWallpaperClicked() {
        if(!isLiveWallpaperActive()) {
            AppPrefs.setBgWallpaperPreset(FluidWallpaperApplication.getAppContext(), AppPrefs.getWallpaperPreset(FluidWallpaperApplication.getAppContext()));
            new AlertDialog.Builder(this)
                    .setTitle(R.string.set_dialog_not_us_title)
                    .setMessage(R.string.set_dialog_not_us_message)
                    .setPositiveButton(R.string.common_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!DeviceUtil.openWallpaperChooser(PreviewActivity.this)) {
                                showSnackbar(R.string.error_wpsetter);
                            } else {
                                // The new-wallpaper flag mirrors the show-hint preference, so the
                                // hint is only requested when the user has not turned it off.
                                if (AppPrefs.isShowWallpaperKilledHint(PreviewActivity.this))
                                    AppPrefs.setNewWallpaperSetFlag(PreviewActivity.this, true);
                                else
                                    AppPrefs.setNewWallpaperSetFlag(PreviewActivity.this, false);
                            }
                        }
                    })
                    .setNegativeButton(R.string.common_dialog_cancel, null).show();
        } else {
            AppPrefs.setNewWallpaperSetFlag(this, false);
            // Unpaid users wait 2000 ms, during which a missing ad starts loading; paid users wait
            // only 10 ms. For example, an unpaid user with no ad loaded starts a load, and 2 s
            // later sees the ad only if it has arrived.
            long delay = 2000;
            if(WallpaperSettings.isPurchasedBefore(this)) {
                delay = 10;
            } else {
                if(!isInterstitialReady()) {
                    loadInterstitialAd();
                }
            }
            showProgressDialog(R.string.apply_settings);
            // Posting on root_view runs the apply on the UI thread after the delay, with the
            // progress dialog covering the wait.
            findViewById(R.id.root_view).postDelayed(() -> applyWallpaperSettings(), delay);
        }
    }

    /**
     * Consumes the back key: from any non-preview mode it returns to preview, and from preview it
     * asks for confirmation before finishing. Other keys and non-DOWN actions go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                DebugLog.logMessage("strange "+event.getAction());
                if(viewState != VIEW_STATE_PREVIEW) {
                    viewState = VIEW_STATE_PREVIEW;
                    updateViewState();
                } else {
                    MaterialDialogHelper.showExitDialog(this, d -> onExitConfirmed(d));
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Each branch sets the visibility of the views for its mode. The shared tail then restores the
     * system bars, the banner and the three bottom buttons for every mode except fullscreen. In
     * preview the remove-ads button is only ever made visible here; onResume sets it according to
     * the purchase state.
     */
    void updateViewState() {
        switch (viewState) {
            case VIEW_STATE_PREVIEW:
            default:
                findViewById(R.id.setting_container).setVisibility(View.GONE);
                findViewById(R.id.img_close).setVisibility(View.GONE);
                findViewById(R.id.preset_container).setVisibility(View.GONE);
                findViewById(R.id.img_fullscreen).setVisibility(View.VISIBLE);
                findViewById(R.id.img_options).setVisibility(View.VISIBLE);
                // A particle id above 0 is used directly as a drawable resource for the particle
                // button. Otherwise there is no particle and the button is hidden.
                if(preview.getParticleId() > 0) {
                    findViewById(R.id.img_particle).setVisibility(View.VISIBLE);
                    ((AppCompatImageView) findViewById(R.id.img_particle)).setImageResource(preview.getParticleId());
                } else {
                    findViewById(R.id.img_particle).setVisibility(View.GONE);
                }
                if(!WallpaperSettings.isPurchasedBefore(this))
                    findViewById(R.id.btn_remove_ads).setVisibility(View.VISIBLE);
                break;
            case VIEW_STATE_SETTINGS:
                findViewById(R.id.setting_container).setVisibility(View.VISIBLE);
                findViewById(R.id.img_close).setVisibility(View.VISIBLE);
                findViewById(R.id.preset_container).setVisibility(View.GONE);
                findViewById(R.id.img_fullscreen).setVisibility(View.GONE);
                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                findViewById(R.id.img_options).setVisibility(View.GONE);
                findViewById(R.id.img_particle).setVisibility(View.GONE);
                showSettingsList();
                break;
            case VIEW_STATE_PRESETS:
                findViewById(R.id.setting_container).setVisibility(View.GONE);
                findViewById(R.id.img_close).setVisibility(View.GONE);
                findViewById(R.id.preset_container).setVisibility(View.VISIBLE);
                findViewById(R.id.img_fullscreen).setVisibility(View.GONE);
                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                findViewById(R.id.img_options).setVisibility(View.GONE);
                findViewById(R.id.img_particle).setVisibility(View.GONE);
                showPresetList();
                break;
            case VIEW_STATE_FULLSCREEN:
                findViewById(R.id.img_wallpaper_list).setVisibility(View.GONE);
                findViewById(R.id.img_fullscreen).setVisibility(View.GONE);
                findViewById(R.id.img_wallpaper_adjustment).setVisibility(View.GONE);
                findViewById(R.id.btn_set_as_wallpaper).setVisibility(View.GONE);
                findViewById(R.id.img_options).setVisibility(View.GONE);
                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                findViewById(R.id.img_particle).setVisibility(View.GONE);
                enterFullscreen();
                break;
        }
        // Fullscreen hides these three buttons in its own branch, so every other mode has to show
        // them again here.
        if(this.viewState != VIEW_STATE_FULLSCREEN) {
            exitFullscreen();
            if (WallpaperSettings.isPurchasedBefore(this))
                findViewById(R.id.bannerContainer).setVisibility(View.GONE);
            else
                findViewById(R.id.bannerContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.img_wallpaper_list).setVisibility(View.VISIBLE);
            findViewById(R.id.img_wallpaper_adjustment).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_set_as_wallpaper).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.bannerContainer).setVisibility(View.GONE);
        }
    }

    /**
     * The card appears when the prompt is enabled and the entry count modulo 5 equals 2. In that
     * case the count is not incremented, so the card returns on every entry until one of its
     * buttons is pressed. For example, a stored count of 0 becomes 1, then 2, and the entry that
     * reads 2 shows the card.
     */
    void maybePromptRate(){
        int enterCount = AppPrefs.getEnterMainCount(this);
        if(AppPrefs.isPromptReview(this) && enterCount % 5 == 2) {
            ViewGroup rateContainer = findViewById(R.id.rate_container);
            View rootView = LayoutInflater.from(this).inflate(R.layout.row_rate_us, null);
            rootView.findViewById(R.id.tv_no_thanks).setOnClickListener((v) -> onRateNoThanks(rateContainer, v));
            rootView.findViewById(R.id.tv_action).setOnClickListener((v) -> onRateAction(rateContainer, v));
            // A final copy, so the lambda saves the count this card was shown at.
            final int currentCount = enterCount;
            rootView.findViewById(R.id.tv_maybe_later).setOnClickListener((v) -> onRateLater(currentCount, rateContainer, v));
            rateContainer.addView(rootView);
        } else {
            enterCount++;
            AppPrefs.setEnterMainCount(this, enterCount);
        }
    }

    /**
     * Restores viewState before the views are built, so the final updateViewState call shows the
     * restored mode. After that it wires the buttons, registers the local receiver, sets up the
     * banner and checks the rating prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        interstitialAd = null;
        bannerAd = null;
        analytics = FirebaseAnalytics.getInstance(PreviewActivity.this);

        if(savedInstanceState != null) {
            viewState = savedInstanceState.getInt("VIEW_STATE_ID", VIEW_STATE_PREVIEW);
        }

        setContentView(R.layout.activity_preview);
        preview = findViewById(R.id.preview_view);
        findViewById(R.id.img_fullscreen).setOnClickListener(this::onFullscreenClicked);
        findViewById(R.id.img_options).setOnClickListener(this::onOptionsClicked);
        findViewById(R.id.img_particle).setOnClickListener(this::onParticleClicked);
        // Kept invisible but still taking space until onResume knows the purchase state and shows
        // or hides the button.
        findViewById(R.id.btn_remove_ads).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_remove_ads).setOnClickListener(this::onRemoveAdsClicked);
        findViewById(R.id.btn_set_as_wallpaper).setOnClickListener(this::onSetAsWallpaperClicked);
        findViewById(R.id.img_close).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.img_wallpaper_adjustment).setOnClickListener(this::onAdjustmentClicked);
        findViewById(R.id.img_wallpaper_list).setOnClickListener(this::onWallpaperListClicked);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyvelor.fluidwallpaper.hardware_not_supported");
        intentFilter.addAction("com.cyvelor.fluidwallpaper.wallpaper_loaded");
        intentFilter.addAction(ACTION_SET_WALLPAPER_HINT);

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // the receiver. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                wallpaperReceiver, intentFilter
        );
        setupBanner();
        updateViewState();
        maybePromptRate();
    }

    /**
     * Releases what this activity owns: the local receiver, the GL preview and the banner. The
     * fields are set to null afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                wallpaperReceiver
        );
        if(preview != null) {
            preview.release();
            preview = null;
        }
        if(bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    /**
     * Pauses the banner and hides the preview while the activity is not in front; onResume
     * reverses both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(bannerAd != null) {
            bannerAd.pause();
        }
        preview.setVisibility(View.INVISIBLE);
    }

    /**
     * Paid users get the remove-ads button hidden and a fresh check with Play that may clear the
     * purchase. Unpaid users see the button and get an interstitial preloaded unless one is ready
     * or was requested within the last 20 s.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(bannerAd != null) {
            bannerAd.resume();
        }
        if (WallpaperSettings.isPurchasedBefore(this)) {
            findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
            checkPurchases();
        }
        else {
            findViewById(R.id.btn_remove_ads).setVisibility(View.VISIBLE);
            if(!isInterstitialReady() && !wasAdRequestedRecently()) {
                loadInterstitialAd();
            }
        }
        preview.setVisibility(View.VISIBLE);
    }

    private void onBannerLayoutReady() {
        loadBannerAd();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("VIEW_STATE_ID", viewState);
    }

    /**
     * Assigned in the constructor; the billing clients built later pass them to Play.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;
    AcknowledgePurchaseResponseListener acknowledgeListener;

    /**
     * Saves the purchase and drops any loaded interstitial so it is never shown. The banner is
     * hidden the next time updateViewState runs.
     */
    void onPurchaseCompleted() {
        WallpaperSettings.setPurchasedBefore(this, true);
        interstitialAd = null;
    }

    /**
     * The only change it can make is to clear the purchase flag, and only when Play answers OK
     * with no in-app purchases. Setup errors, query errors and non-empty lists keep the stored
     * value.
     */
    void checkPurchases() {
        billingClient = BillingClient.newBuilder(PreviewActivity.this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                    billingClient.queryPurchasesAsync(
                            queryPurchasesParams,
                            (queryBillingResult, list) -> {
                                if(queryBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if(list == null || list.size() == 0) {
                                        // means no purchase
                                        WallpaperSettings.setPurchasedBefore(PreviewActivity.this, false);
                                    }
                                }
                            });
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                showSnackbar(R.string.connection_failed);
            }
        };
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Acknowledges only purchases in the PURCHASED state that are not yet acknowledged, so pending
     * purchases are skipped. The result goes to acknowledgeListener.
     */
    void acknowledgePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if(!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, acknowledgeListener);
            }
        }
    }

    /**
     * Shows a progress dialog, connects to Play, queries the details of the one in-app product and
     * launches the purchase flow. The purchase outcome arrives later in purchasesUpdatedListener;
     * this method handles only connection, query and launch results.
     */
    public void startPurchase() {
        showProgressDialog(R.string.connecting_to_server);
        billingClient = BillingClient.newBuilder(PreviewActivity.this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> items) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    onPurchaseCompleted();
                    dismissProgressDialog();
                }
                else if (items.size() == 1 && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ProductDetails productDetails = items.get(0);
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails)
                                            .build()
                            );
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    // launchBillingFlow returns once the flow starts. Here its code only decides
                    // whether the product is already owned or the launch failed.
                    BillingResult billingResultReal = billingClient.launchBillingFlow(PreviewActivity.this, billingFlowParams);
                    dismissProgressDialog();
                    if(billingResultReal.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        onPurchaseCompleted();
                    } else if(billingResultReal.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        showSnackbar(R.string.error_happens);
                    }
                } else {
                    dismissProgressDialog();
                    showSnackbar(R.string.error_happens);
                }
            }
        };
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            ImmutableList.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId("remove_ads_for_fluid_live_wallpaper")
                                                            .setProductType(BillingClient.ProductType.INAPP)
                                                            .build()))
                                    .build();
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
                } else {
                    dismissProgressDialog();
                    showSnackbar(R.string.error_happens);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                showSnackbar(R.string.connection_failed);
            }
        };
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * On platforms where wallpaper info is restricted, an app-wide flag is read instead. Otherwise
     * the active wallpaper's service class name is compared with this app's service; null info
     * means no live wallpaper is set.
     */
    boolean isLiveWallpaperActive() {
        if(FeatureFlags.isWallpaperInfoRestricted()) {
            return FluidWallpaperApplication.liveWallpaperActive.get();
        }
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(this).getWallpaperInfo();
        return wallpaperInfo != null
                && wallpaperInfo.getServiceName().equals("com.cyvelor.fluidwallpaper.wallpaper.MyWallpaperService");
    }

    /**
     * True when the last request was at most 20000 ms ago and not in the future. For example, a
     * request at t checked at t+5000 is recent, at t+25000 it is not, and a clock set back before
     * t also gives false. A timestamp of 0 is never recent.
     */
    public boolean wasAdRequestedRecently() {
        long requestTime = adRequestTime;
        long currentTs = System.currentTimeMillis();
        return currentTs - requestTime <= 20000 && currentTs >= requestTime;
    }

    /**
     * Logs the preset choice to analytics, then reloads the effect after a delay. Paid users wait
     * 10 ms. Unpaid users wait 1000 ms, and a new load starts if none is pending. If a load is
     * already in flight they wait 3000 ms instead, so that load has time to finish.
     */
    public void applyWallpaperPreset() {
        Bundle bundle = new Bundle();
        int preset = AppPrefs.getWallpaperPreset(this);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ""+preset);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "wallpaper_"+preset);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "wallpaper");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        showProgressDialog(R.string.loading_wallpaper);

        long delay = 0;
        if(WallpaperSettings.isPurchasedBefore(this)){
            delay = 10;
        } else {
            delay = 1000;
            if(!isInterstitialReady() && !wasAdRequestedRecently()) {
                loadInterstitialAd();
            } else if(!isInterstitialReady() && wasAdRequestedRecently()) {
                delay = 3000;
            }
        }

        // The runnable may fire after the activity is finishing or after onDestroy has released
        // the preview, so it returns early in both cases.
        findViewById(R.id.root_view).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFinishing() || isDestroyed())
                        return;
                    if(preview == null)
                        return;
                    preview.reloadEffect();
                    viewState = VIEW_STATE_PREVIEW;
                    // Starts a load for the next apply when none is ready or pending.
                    if(!isInterstitialReady() && !wasAdRequestedRecently()) {
                        loadInterstitialAd();
                    }
                    dismissProgressDialog();

                    if (isInterstitialReady() && !WallpaperSettings.isPurchasedBefore(PreviewActivity.this)) {
                        // adAction 1 makes the dismissal callback show the wallpaper-loaded
                        // snackbar.
                        adAction = 1;
                        interstitialAd.show(PreviewActivity.this);
                    } else {
                        showSnackbar(R.string.wallpaper_loaded);
                    }
                } catch (Throwable throwable) { }
            }
        }, delay);
    }

    /**
     * The analytics item id is the particle id with the text 200 appended, so 7 becomes "7200".
     * The settings row is updated only when the palette was opened from a row. The particle itself
     * is applied after a 10 ms (paid) or 1000 ms (unpaid) delay, and this path always ends with a
     * snackbar, never an interstitial.
     */
    public void applyParticle(int pat_id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,""+pat_id+"200");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "particle_"+pat_id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "particle");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        if(settingsAdapter != null && selectedControlPosition >= 0) {
            settingsAdapter.updatePattern(selectedControlPosition, pat_id);
        }
        showProgressDialog(R.string.changing_particle);

        long delay = 0;
        if(WallpaperSettings.isPurchasedBefore(this)){
            delay = 10;
        } else {
            delay = 1000;
            if(!isInterstitialReady() && !wasAdRequestedRecently()) {
                loadInterstitialAd();
            }
        }

        findViewById(R.id.root_view).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFinishing() || isDestroyed())
                        return;
                    preview.setParticle(pat_id);
                    viewState = VIEW_STATE_PREVIEW;
                    if(!isInterstitialReady() && !wasAdRequestedRecently()) {
                        loadInterstitialAd();
                    }
                    dismissProgressDialog();

                    showSnackbar(R.string.particle_changed);
                } catch (Throwable throwable) { }
            }
        }, delay);
    }

    /**
     * The settings rows come straight from the preview's current settings data.
     */
    @Override
    public List<ControlItem> getItems() {
        return preview.getAllSettingsData();
    }

    /**
     * Forwards each edited control to the preview, which applies it.
     */
    @Override
    public void onItemChanged(ControlItem data) {
        preview.updateControl(data);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Remembers the row so applyParticle can update it once a particle is chosen from the palette.
     */
    @Override
    public void onPatternSelected(int index, int patID) {
        selectedControlPosition = index;
        ColorPaletteDialogs.showPaletteDialog(PreviewActivity.this, patID);
    }

    /**
     * btnIndex becomes the dialog id and comes back in onColorSelected, where it picks between
     * background and fluid color. position is kept to update the row.
     */
    @Override
    public void onValueChanged(int btnIndex, int color, int position) {
        selectedControlPosition = position;

        ColorPickerDialog.newBuilder().setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                .setAllowPresets(false).setDialogId(btnIndex).setColor(color).show(this);
    }

    /**
     * Lays the presets out in 8 columns in landscape and 4 otherwise. A new adapter is created on
     * each visit.
     */
    void showPresetList() {
        RecyclerView recyclerView = findViewById(R.id.preset_list);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                landscape ? 8 : 4));
        recyclerView.setAdapter(new ThumbnailAdapter(this));
    }

    /**
     * Opens the gallery with a crop whose aspect follows the preview's current size. The result is
     * capped at 1080x1080 and saved under the app's files/ImagePicker directory; the prepared
     * intent is passed to onImagePicked.
     */
    @Override
    public void onImageClicked(int position) {
        ImagePicker.with(this).crop(preview.getWidth(), preview.getHeight()).galleryOnly()
                .saveDir(new File(getFilesDir(), "ImagePicker")).maxResultSize(1080, 1080).createIntent((intent) -> onImagePicked(position, intent));
    }

    /**
     * Only results delivered through the legacy result path arrive here, whatever their
     * requestCode. Any result other than RESULT_OK shows the wallpaper-setter error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK)
            showSnackbar(R.string.error_wpsetter);
    }

    /**
     * The primary id updates the background color toggle and queues a background color. Every
     * other id updates the row's color item and queues a fluid color.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if(dialogId == DIALOG_ID_PRIMARY) {
            if(settingsAdapter != null) {
                settingsAdapter.updateColorToggle(selectedControlPosition, color);
            }
            if(preview != null) {
                preview.queueBackgroundColor(color);
            }
        }
        else {
            if(settingsAdapter != null)
                settingsAdapter.updateColorItem(selectedControlPosition, color);
            if(preview != null) {
                preview.queueFluidColor(color);
            }
        }
    }

    /**
     * Required by ColorPickerDialogListener; dismissing a color dialog needs no action here.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Confirming this prompt opens a feedback email composer; cancelling does nothing.
     */
    void showFeedbackPrompt() {
        MaterialDialogHelper.showConfirmDialog(this, R.string.feedback_prompt,
                R.string.common_dialog_ok,
                R.string.common_dialog_cancel,
                (d) -> showFeedbackEmail(d),
                null);
    }

    /**
     * Confirming this prompt opens the store rating page. Unlike the rating card, it does not
     * change the rating preferences.
     */
    void showRatePrompt() {
        MaterialDialogHelper.showConfirmDialog(this, R.string.rate_prompt,
                R.string.common_dialog_ok,
                R.string.common_dialog_cancel,
                (d) -> onRateConfirmed(d),
                null);
    }
}
