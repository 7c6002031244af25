/*
 * Sends debug and verbose messages to the Android log only while a shared static switch is on.
 * When the switch is off, every call skips the log and returns 0. The flag starts false, so
 * nothing is logged until setEnabled(true) is called.
 */
package app.logging;

import android.util.Log;

/**
 * Simple Logging Class with enable / disable option
 */
public final class AppLogger {
    private static boolean enabled;
    private static String DEFAULT_TAG = "ThinDownloadManager";

    public static void setEnabled(boolean enabled) {
        AppLogger.enabled = enabled;
    }


    public static int debug(String message) {
        return enabled? Log.d(DEFAULT_TAG, message) : 0;
    }

    public static int debug( String tag, String message) {
        return enabled? Log.d(tag, message) : 0;
    }

    public static int verbose(String message) {
        return enabled? Log.v(DEFAULT_TAG, message) : 0;
    }

    public static int verbose( String tag, String message) {
        return enabled? Log.v(tag, message) : 0;
    }
}
