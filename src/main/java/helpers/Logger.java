/*
 * Every message goes to the debug level under one fixed tag.
 */
package helpers;

import android.util.Log;

/**
 * The capture screen's log.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String message) {
        Log.d("Capture", message);
    }
}
