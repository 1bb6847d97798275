/*
 * Writes debug lines and throwables to logcat under one shared tag; an error uses the throwable's
 * string form as the message and also logs its stack trace.
 */
package util;

import android.util.Log;

public final class AppLog {
    private static final String TAG = "DocumentReader";

    private AppLog() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
