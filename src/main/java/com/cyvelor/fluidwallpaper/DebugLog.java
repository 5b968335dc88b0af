/*
 * Offers static logging calls for plain, tagged, error, warning and event messages, each taking a
 * message and some a tag as well. Every body is empty, so a call only evaluates its arguments and
 * produces no output anywhere.
 */
package com.cyvelor.fluidwallpaper;

// Logging is disabled; all methods are no-ops.
public class DebugLog {
    private static final String TAG = "FluidWallpaper";

    private static final boolean LOG_ENABLED = false;
    private static final boolean FILE_LOGGING_ENABLED = false;
    private static final String LOG_FILE_NAME = "funcamera.txt";

    public static void logMessage(String message) {
    }

    public static void logTaggedMessage(String tag, String message) {
    }

    public static void logError(String message) {
    }

    public static void logTaggedError(String tag, String message) {
    }

    public static void logWarning(String message) {
    }

    public static void logTaggedWarning(String tag, String message) {
    }

    public static void logEvent(String message) {
    }

    public static void logTaggedEvent(String tag, String message) {
    }
}
