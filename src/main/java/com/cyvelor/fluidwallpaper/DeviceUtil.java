/*
 * Groups static helpers that the app calls independently and that keep no state between calls, so
 * their order does not matter. Two are pure computations on a byte count or a string, one averages
 * sampled bitmap pixels, one reads the clock, and the rest query Android system services or start
 * activities through a Context or Activity.
 */
package com.cyvelor.fluidwallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvelor.fluidwallpaper.wallpaper.MyWallpaperService;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DeviceUtil {
    /**
     * Unit sizes are doubles so the comparisons and divisions in formatSize stay floating-point;
     * 1536 bytes is at least KILOBYTE but below MEGABYTE, so it prints as 1536 / 1024 = 1.5 KB.
     */
    private static final double KILOBYTE = 1024.0;
    private static final double MEGABYTE = KILOBYTE * KILOBYTE ;
    private static final double GIGABYTE = KILOBYTE * KILOBYTE * KILOBYTE;
    private static final double TERABYTE = KILOBYTE * KILOBYTE * KILOBYTE * KILOBYTE;

    /**
     * Formats a memory size, in bytes, into a human readable byte count using prefixes of 1024.
     *
     * @param bytes
     *            the number of bytes to be converted to a human readable string.
     *
     * @return a human readable byte count.
     */
    public static String formatSize(final long bytes) {
        // The default DecimalFormat follows the current locale, so decimal and grouping separators
        // vary by device; exactly one fractional digit is forced, so 512 bytes prints as 512.0
        // Byte(s).
        final NumberFormat nf = new DecimalFormat();
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        try {
            if (bytes < KILOBYTE) {
                return nf.format(bytes) + " Byte(s)";
            } else if (bytes < MEGABYTE) {
                return nf.format(bytes / KILOBYTE) + " KB";
            } else if (bytes < GIGABYTE) {
                return nf.format(bytes / MEGABYTE) + " MB";
            } else if (bytes < TERABYTE) {
                return nf.format(bytes / GIGABYTE) + " GB";
            } else {
                return nf.format(bytes / TERABYTE) + " TB";
            }
        } catch (Exception ex) {
            // If formatting throws, the raw integer count is returned with no unit scaling.
            return bytes + " Byte(s)";
        }
    }

    /**
     * Sums red, green and blue over every sampleCount-th pixel in row-major order, ignoring alpha,
     * then divides by the number read. For a 4x4 bitmap with sampleCount 5 it reads indices 0, 5,
     * 10 and 15. sampleCount must be positive: 0 never advances the loop and a negative step soon
     * indexes below zero. If no pixel is read, n stays 0 and the division throws
     * ArithmeticException. The sums are ints, so past about 8.4 million bright samples a channel
     * sum overflows.
     */
    public static int averageColor(Bitmap bitmap, int sampleCount) {
        int r = 0, g = 0, b = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int pixelCount = height * width;
        int n = 0;
        // Stride equals width, so array index i holds the pixel at column i % width and row i /
        // width.
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixelCount; i += sampleCount) {
            int color = pixels[i];
            r += Color.red(color);
            g += Color.green(color);
            b += Color.blue(color);
            n++;
        }
        return Color.rgb(r / n, g / n, b / n);
    }

    /**
     * A network that is still connecting counts as available; with no active network the result is
     * false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Takes the text after the first open and up to the next close, so "a[bc]d" with "[" and "]"
     * gives "bc". If open is absent, indexOf returns -1 and the search starts at open.length() -
     * 1; if close is absent, substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public static String substringBetween(String str, String open, String close) {
        String s = str.substring(str.indexOf(open) + open.length());
        return s.substring(0, s.indexOf(close));
    }

    /**
     * Tries three launches in turn, each only when the previous one finds no matching activity: a
     * live-wallpaper preview preselecting this app's service, then the generic live-wallpaper
     * chooser, then a vendor-specific action. Returns true once a launch is accepted and false
     * when none resolves. The first two use request code 0, so their outcome reaches the
     * activity's onActivityResult; the last uses startActivity and returns no result.
     */
    public static boolean openWallpaperChooser(Activity act) {
        try {
            // Pairs this app's package with the service class so the system picker opens directly
            // on this wallpaper.
            ComponentName cn = new ComponentName(act.getPackageName(), MyWallpaperService.class.getName());
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn);
            act.startActivityForResult(intent, 0);
            return true;
        }
        catch(ActivityNotFoundException e) {
            try {
                act.startActivityForResult(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), 0);
                return true;
            }
            catch (ActivityNotFoundException e1) {
                //Fall back to the Nook wallpaper action.
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    act.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e2) {
                    return false;
                }
            }
        }
    }

    /**
     * Accepts a rotation-vector sensor or a gravity sensor on its own; otherwise it needs both an
     * accelerometer and a magnetic-field sensor, so an accelerometer alone returns false.
     */
    public static boolean hasMotionSensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if(sensor != null)
            return true;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor != null) {
            return true;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return false;
        }
        Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        return magneticField != null;
    }

    /**
     * Integer division truncates, so 1999 ms after the epoch reads as 1 second.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
