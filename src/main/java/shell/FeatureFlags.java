package shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Platform checks and the store/mail intents shared by the screens.
 */
public class FeatureFlags {

    /**
     * WindowInsetsController, WindowInsets.Type and Window.setDecorFitsSystemWindows exist from
     * Android 11 (API 30).
     */
    public static boolean supportsWindowInsetsController() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * From Android 11 (API 30) package visibility applies, and WallpaperManager.getWallpaperInfo()
     * can no longer be relied on to report the running live wallpaper; the app then tracks its own
     * wallpaper engine instead.
     */
    public static boolean isWallpaperInfoRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Whether the wallpaper service records that its engine is running. It has to be on wherever
     * getWallpaperInfo() is restricted, since the preview screen then reads that record.
     */
    public static boolean tracksWallpaperEngine() {
        return isWallpaperInfoRestricted();
    }

    /**
     * Opens the mail composer with the address filled in; nothing happens without a mail app.
     */
    public static void sendEmail(Activity activity, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Opens this app's page in the store app, or in the browser when no store app is installed.
     */
    public static void openRatePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
