package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

import callbacks.CompletionCallback;
import errors.ReaderError;
import model.RecognitionResults;

/**
 * The library's one instance (created as a DocumentReader): what the app set and what was read.
 */
public class ReaderCore {
    private static ReaderCore instance;

    /** The app's completion callback. */
    public CompletionCallback completion;
    /** What was read last; handed to the app when a screen ends. */
    public RecognitionResults results;
    /** The external BLE device the app uses, or null. */
    public BLEWrapper bleDevice;

    public static synchronized ReaderCore getInstance() {
        if (instance == null) {
            instance = new DocumentReader();
        }
        return instance;
    }

    /**
     * The string id from the module's own resources when it defines a string of the same name (so an app can
     * reword the library's texts), otherwise the library's.
     */
    public String getLocalizedString(Context context, String moduleName, int id) {
        Resources resources = context.getResources();
        int own = moduleName == null ? 0
                : resources.getIdentifier(resources.getResourceEntryName(id), "string", moduleName);
        return context.getString(own != 0 ? own : id);
    }

    /**
     * Hands the outcome to the app's callback, then finishes the screen.
     */
    void finishWithOutcome(Activity activity, CompletionCallback callback, int action,
                           RecognitionResults results, ReaderError error) {
        if (callback != null) {
            callback.onFrameProcessingCompleted(action, results, error);
        }
        activity.finish();
    }
}
