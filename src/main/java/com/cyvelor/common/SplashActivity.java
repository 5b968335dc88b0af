package com.cyvelor.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.cyvelor.fluidwallpaper.R;

/**
 * A logo with a loader; startTimer moves on to the next screen after a delay unless the timer is
 * cancelled first (for example while an ad is shown over the splash).
 */
public class SplashActivity extends LanguageActivity {
    /** Delay before moving on when nothing has to be waited for. */
    private static final long FAST_DELAY_MS = 1000;
    /** Delay that leaves an app-open ad time to load. */
    private static final long DELAY_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_splash);
    }

    /**
     * Sets the logo image and the loader colours (the spinner, then its track).
     */
    protected void setupLogo(int mipmapRes, int loaderColorRes, int trackColorRes) {
        ImageView logo = findViewById(R.id.common_splash_logo);
        logo.setImageResource(mipmapRes);
        ProgressBar loader = findViewById(R.id.common_splash_loader);
        loader.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(this, loaderColorRes)));
        loader.setProgressBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, trackColorRes)));
    }

    /**
     * Starts next and finishes this splash after a delay, short when fast. A timer already
     * pending is replaced.
     */
    public void startTimer(final Class<? extends Activity> next, boolean fast) {
        cancelTimer();
        pendingTimer = new Runnable() {
            @Override
            public void run() {
                pendingTimer = null;
                if (isFinishing()) {
                    return;
                }
                startActivity(new Intent(SplashActivity.this, next));
                finish();
            }
        };
        handler.postDelayed(pendingTimer, fast ? FAST_DELAY_MS : DELAY_MS);
    }

    public void cancelTimer() {
        if (pendingTimer != null) {
            handler.removeCallbacks(pendingTimer);
            pendingTimer = null;
        }
    }

    @Override
    public void finish() {
        cancelTimer();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        super.onDestroy();
    }
}
