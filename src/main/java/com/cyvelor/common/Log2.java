package com.cyvelor.common;

import com.cyvelor.fluidwallpaper.DebugLog;

/**
 * Short names for the app's logger; both go to DebugLog.
 */
public class Log2 {
    public static void log(String message) {
        DebugLog.logMessage(message);
    }

    public static void logError(String message) {
        DebugLog.logError(message);
    }
}
