/*
 * Drives a launch the way the device would. It installs the process-lifecycle provider, opens the
 * launcher activity and steps the main looper until that activity starts another, then brings that
 * one up. Finally it creates the wallpaper service's engine and makes it visible. For each screen
 * it prints the visible view tree with ids and texts and saves a PNG of the decor view under
 * target. For the wallpaper it prints the stored preset and the class of the engine its renderer
 * holds, read through reflection. Nothing is asserted, so it passes unless a step throws.
 */
package com.cyvelor.fluidwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.cyvelor.fluidwallpaper.wallpaper.MyWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the app on the Robolectric host: mvn -B -q test -Dtest=AppStart. Not a test: it only does
 * what the device would (provider, launcher, main looper, wallpaper host) and prints what it sees.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric installs no providers; lifecycle-process's one starts ProcessLifecycleOwner.
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();

        // getLaunchIntentForPackage resolves the launcher activity, and activityClass turns the
        // intent's component back into a class that Robolectric can build.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Stepped by hand below: setup() would run the main looper to its end.
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(activityClass(launch), launch)
                .create().start().postCreate(null).resume();
        show(splash.get(), "splash");
        // The loop runs one queued task at a time and checks after each whether an activity was
        // started. It stops at the first one or after ten seconds of clock time; next stays null
        // if nothing was started.
        long start = SystemClock.uptimeMillis();
        Intent next = null;
        while (next == null && SystemClock.uptimeMillis() - start < 10000) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("splash hands on after " + (SystemClock.uptimeMillis() - start) + " ms (finishing="
                + splash.get().isFinishing() + "): " + next);
        // As the host does: the activity the splash asked for is started, the finished splash destroyed.
        splash.pause();
        // setup() takes the next screen through create and resume and then idles the looper. The
        // splash is paused before this and stopped and destroyed after it.
        Activity preview = Robolectric.buildActivity(activityClass(next), next).setup().get();
        splash.stop().destroy();
        // One second of looper time lets delayed work posted by the new screen run before its tree
        // is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(preview, "preview");

        // The wallpaper host: create the service, its engine, and make it visible.
        MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
        // The engine's lifecycle is driven by hand: created with its own surface holder, made
        // visible, given a second of looper time, then hidden and destroyed at the end.
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // glView and renderer are private, so they are read through field, which also searches
        // superclasses. What gets printed is the class name of the object in the renderer's engine
        // field.
        Object renderer = field(field(engine, "glView"), "renderer");
        System.out.println("live wallpaper: bg_wallpaper_preset=" + AppPrefs.getBgWallpaperPreset(app)
                + " draws " + field(renderer, "engine").getClass().getSimpleName());
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    /**
     * Loads the class named by the intent's component; asSubclass throws ClassCastException if
     * that class is not an Activity.
     */
    private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has zero width. It is measured and laid out at
        // the display size so the tree can be printed and a bitmap of nonzero size can be created,
        // since createBitmap rejects zero sizes.
        if (decor.getWidth() == 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        print(decor, "  ");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written to target/<name>.png relative to the working directory; mkdirs creates target
        // when needed, and each run overwrites the file.
        File png = new File("target", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + png);
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        // Only positive ids are looked up. An id with no resource entry makes getResourceEntryName
        // throw, and such a view prints without an id.
        try {
            id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (RuntimeException ignored) {
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    /**
     * Walks from the object's class up through its superclasses and returns the first declared
     * field with that name, private ones included. It throws NoSuchFieldException only when no
     * class in the chain declares it.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
