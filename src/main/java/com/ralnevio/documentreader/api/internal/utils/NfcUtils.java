/*
 * Wraps NFC foreground dispatch for an activity and classifies read errors. As NfcAdapter
 * requires, dispatch is enabled while the activity is resumed and disabled before it pauses.
 */
package com.ralnevio.documentreader.api.internal.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;

import results.ProcessingResult;

public final class NfcUtils {
    private NfcUtils() {
    }

    /** IsoDep tags found while the activity is in front come to it as ACTION_TECH_DISCOVERED (onNewIntent). */
    public static void enableForegroundDispatch(Activity activity, NfcAdapter adapter) {
        // SINGLE_TOP hands the tag intent to the running activity instead of starting a new one.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From Android 12 on, the intent must be mutable so the system can add the tag's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter[] filters = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
        // Only tags that offer IsoDep match.
        String[][] techLists = {{IsoDep.class.getName()}};
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techLists);
    }

    public static void disableForegroundDispatch(Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /** A lost connection is worth a new attempt; an error the chip answered is not. */
    public static boolean isRetryableError(int code) {
        // Every other code, success included, counts as not retryable.
        return code == ProcessingResult.CONNECTION_LOST;
    }
}
