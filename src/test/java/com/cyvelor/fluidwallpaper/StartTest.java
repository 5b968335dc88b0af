/*
 * Follows app startup from MySplashActivity to PreviewActivity under Robolectric. The splash hands
 * on when the app-open ad is dismissed, well before its 5 s fallback timer. For a user whose
 * purchase flag is set, it hands on as soon as the app comes to the foreground. Both tests first
 * create ProcessLifecycleOwnerInitializer so the process-wide lifecycle exists. Each test ends by
 * destroying its activities and idling the looper so posted timers do not carry over.
 */
package com.cyvelor.fluidwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOnToThePreviewThroughTheAppOpenAd() {
        Application app = RuntimeEnvironment.getApplication();
        // Checks that the Application instance is the one getAppContext returns.
        assertSame(app, FluidWallpaperApplication.getAppContext());
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();

        // Driven step by step instead of setup() so the test can run the looper one task at a time
        // after resume.
        ActivityController<MySplashActivity> splash = Robolectric.buildActivity(MySplashActivity.class)
                .create().start().postCreate(null).resume();
        ImageView logo = splash.get().findViewById(R.id.common_splash_logo);
        assertNotNull(logo.getDrawable());
        long start = SystemClock.uptimeMillis();
        Intent next = null;
        // Runs at most 50 main-looper tasks, one at a time, until a started activity appears.
        // Stepping instead of idling lets the elapsed uptime show when the hand-on happened.
        for (int i = 0; next == null && i < 50; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            next = shadowOf(app).getNextStartedActivity();
        }
        // the app-open ad's dismissal hands on, before the splash's 5 s fallback timer
        assertTrue(SystemClock.uptimeMillis() - start < 5000);
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // the host starts what the splash asked for and destroys the finished splash
        splash.pause();
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, next).setup();
        splash.stop().destroy();
        // Six seconds of idle would have fired a still-pending 5 s fallback timer; the null check
        // below expects it to start nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(preview.get().findViewById(R.id.preview_view));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Tears down the preview and runs its remaining posted work so nothing leaks into the next
        // test.
        preview.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void purchasedUsersGoStraightOnWithoutTheAd() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the splash is built so its check at start sees a paid user.
        WallpaperSettings.setPurchasedBefore(app, true);
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();
        ActivityController<MySplashActivity> splash = Robolectric.buildActivity(MySplashActivity.class).create().start();
        // handed on as the app comes to the foreground, before any ad or timer task runs
        assertEquals(PreviewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
