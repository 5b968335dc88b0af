/*
 * Shows an app-open ad over the splash screen and then moves on to PreviewActivity. The
 * constructor registers the instance for activity callbacks, which track the current activity, and
 * for process ON_START, which calls showAdIfAvailable. That method has three branches: users who
 * purchased before go straight on; a fresh loaded ad over a SplashActivity is shown and forwards
 * on dismissal or show failure; otherwise the splash timer starts as a fallback and an ad is
 * requested, and its load callback calls showAdIfAvailable again. currentActivity is written by
 * several callbacks, so the target activity depends on their order.
 */
package com.cyvelor.fluidwallpaper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.cyvelor.common.SplashActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppOpenManager";
    /**
     * Null until a load succeeds, and cleared again once the ad is dismissed or fails to show.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final FluidWallpaperApplication application;
    /**
     * Load time in epoch milliseconds, used for the four-hour freshness check.
     */
    private long loadTime = 0;
    /**
     * Static, so it is shared by every instance; set true when the ad appears and false when it is
     * dismissed.
     */
    private static boolean isShowingAd = false;
    /**
     * Latest activity from the created, started or resumed callbacks; set to null when any
     * activity is destroyed.
     */
    private Activity currentActivity;
    /**
     * Constructor.
     */
    public AppOpenManager(FluidWallpaperApplication application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /** Request an ad. */
    public void loadAd() {
        // No new request is made while a cached ad is under four hours old.
        if (isAdAvailable()) {
            return;
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // Stores the ad and its time, then tries to show it at once, so an ad that arrives
                // while the splash is visible does not wait for another ON_START.
                appOpenAd = ad;
                loadTime = (new Date()).getTime();
                showAdIfAvailable();
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // If loading fails on the splash screen, the timer is cancelled and the app moves
                // on without waiting for it.
                if(null != currentActivity && currentActivity instanceof SplashActivity) {
                    ((SplashActivity)currentActivity).cancelTimer();
                    currentActivity.startActivity(new Intent(currentActivity, PreviewActivity.class));
                    currentActivity.finish();
                }
            }
        };
        AdRequest request = createAdRequest();
        AppOpenAd.load(application, "ca-app-pub-0000000000000000/0000000000", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }
    public void showAdIfAvailable() {
        // Purchase status is checked first, so users who purchased before skip the ad even when
        // one is loaded.
        if(WallpaperSettings.isPurchasedBefore(application)){
            if(null != currentActivity && currentActivity instanceof SplashActivity) {
                currentActivity.startActivity(new Intent(application, PreviewActivity.class));
                currentActivity.finish();
            }else {
                DebugLog.logMessage("not run timer!! currentActivity=" + currentActivity);
            }
        }else if (!isShowingAd && isAdAvailable()) {
            // Ads are shown only over the splash screen; elsewhere the loaded ad stays cached for
            // a later call.
            if(null == currentActivity || !(currentActivity instanceof SplashActivity))
                return;
            // Captured so the callbacks forward from the splash that showed the ad, even if
            // currentActivity changes meanwhile.
            final Activity activity = currentActivity;
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The ad is single-use: it is dropped and a new one requested before
                            // moving on.
                            appOpenAd = null;
                            isShowingAd = false;
                            loadAd();
                            activity.startActivity(new Intent(application, PreviewActivity.class));
                            activity.finish();
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            loadAd();
                            activity.startActivity(new Intent(application, PreviewActivity.class));
                            activity.finish();
                        }
                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // The splash timer is cancelled after the ad is shown, so the timer does not navigate
            // away while the ad is on screen.
            appOpenAd.show(currentActivity);
            ((SplashActivity)currentActivity).cancelTimer();
        } else {
            // No usable ad: the splash timer becomes the path forward, and loadAd requests one
            // whose callback retries the show.
            if(null != currentActivity && currentActivity instanceof SplashActivity) {
                ((SplashActivity)currentActivity).startTimer(PreviewActivity.class, false);
            }else {
                DebugLog.logMessage("not run timer!! currentActivity=" + currentActivity);
            }
            loadAd();
        }
    }

    /**
     * Starts the splash timer as a fallback on every splash start, passing the purchase status
     * along.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
        if(null != currentActivity && currentActivity instanceof SplashActivity) {
            DebugLog.logMessage("start timer insurance");
            ((SplashActivity)currentActivity).startTimer(PreviewActivity.class, WallpaperSettings.isPurchasedBefore(currentActivity));
        }
    }

    /**
     * Runs when the app process comes to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        DebugLog.logMessage("on Start");
        showAdIfAvailable();
    }

    /** Check if ad was loaded less than n hours ago. */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: an ad loaded 3 h 59 min ago gives 14,340,000 ms, which is under 4 × 3,600,000 =
        // 14,400,000, so it is still fresh.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /** Creates and returns ad request. */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        currentActivity = null;
    }
}
