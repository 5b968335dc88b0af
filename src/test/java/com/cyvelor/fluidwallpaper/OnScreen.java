/*
 * Helpers the tests share: a depth-first search for a string in a view tree, and a loop that
 * advances the main looper until an activity's window shows a given string.
 */
package com.cyvelor.fluidwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

/** Test side: whether a view shows a text, and running the main looper in small steps until a window does. */
final class OnScreen {
    static boolean waitForText(Activity activity, int textRes, long maxMs) {
        String text = activity.getString(textRes);
        // Checks before each 50 ms step of looper time, so the text is looked for maxMs / 50 + 1
        // times; with 2000 that is 41 checks.
        for (long ms = 0; ms <= maxMs; ms += 50) {
            if (shows(activity.getWindow().getDecorView(), text))
                return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return false;
    }

    static boolean shows(View view, String text) {
        // contentEquals compares the whole text, so a TextView that only contains the string does
        // not match. Visibility is not checked, and the search stops at the first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
