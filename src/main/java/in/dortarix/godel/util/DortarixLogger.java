/*
 * Static wrapper over android.util.Log. debug and verbose lines are written only while debuggable
 * is true, while info, warn and error always are. logError, logEvent and logKeyValue also forward
 * to the GodelTracker singleton. For logEvent and logKeyValue the logcat line is debug-gated, but
 * the tracker call always happens.
 */
package in.dortarix.godel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;

/**
 * Logcat for the payment browser; debug and verbose lines only in a debuggable app. Errors,
 * events and key values also go to the tracker.
 */
public class DortarixLogger {
    /**
     * Starts true, so debug and verbose lines are written until init reads the app's flags.
     */
    private static boolean debuggable = true;

    public static void init(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void verbose(String tag, String message) {
        if (debuggable) {
            Log.v(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if (debuggable) {
            Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message, Throwable throwable) {
        if (debuggable) {
            Log.d(tag, message, throwable);
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        // The tracked text joins tag, message and the throwable's toString, for example "Net:
        // failed: java.io.IOException: reset". A null throwable shows as "null".
        GodelTracker.getInstance().trackMessage("error", tag + ": " + message + ": " + throwable);
    }

    public static void logException(String tag, Throwable throwable) {
        // Uses the fixed message "Exception", so the tracked text reads tag: Exception: throwable.
        logError(tag, "Exception", throwable);
    }

    public static void logEvent(String tag, String label, String value) {
        // The logcat line is debug-gated, but the tracker event below is sent regardless.
        debug(tag, label + ": " + value);
        GodelTracker.getInstance().trackEvent(
                new Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO).setLabel(label).setValue(value));
    }

    public static void logKeyValue(String tag, String key, String value) {
        debug(tag, key + " = " + value);
        GodelTracker.getInstance().trackKeyValue(key, value);
    }
}
