/*
 * Adds the chip-reading side to the core singleton: the app's listener, a reader config carrying
 * the completion callback, and what is known of the document. Both finish methods turn an optional
 * ProcessingException into a ReaderError. They then go through finishWithOutcome, which calls the
 * callback first and then finishes the activity.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;

import controller.ReaderController;
import errors.ReaderError;
import exceptions.ProcessingException;
import model.RecognitionResults;

/**
 * The library's one instance under the name the RFID screen uses.
 */
public class DocumentReader extends ReaderCore {
    public final Functionality functionality = new Functionality();
    /** What is known of the document whose chip is read (e.g. from capture): its country picks the card artwork. */
    public RecognitionResults scenario;
    public final RfidReaderConfig readerConfig = new RfidReaderConfig();
    /** The app's listener to the chip read; the default hears nothing. */
    public ReaderController rfidController = new ReaderController() {
    };

    public static DocumentReader getInstance() {
        // The cast holds because ReaderCore.getInstance only ever creates a DocumentReader.
        return (DocumentReader) ReaderCore.getInstance();
    }

    /** Ready for a chip read once the app gave a callback for its outcome. */
    public boolean isReady() {
        return readerConfig.completionCallback != null;
    }

    /** Ends the RFID screen: the chip data read and the error, if any, go to the app's callback. */
    public void finishProcessing(Activity activity, int code, ProcessingException exception) {
        // Hands over the results field inherited from ReaderCore, which is whatever the last
        // recognition stored.
        finishWithOutcome(activity, readerConfig.completionCallback, code, results, toError(exception));
    }

    /**
     * Unlike finishProcessing, the results passed in go to the callback, not the stored ones.
     */
    public void finishWithError(Activity activity, int action, RecognitionResults results,
                                ProcessingException exception) {
        finishWithOutcome(activity, readerConfig.completionCallback, action, results, toError(exception));
    }

    private static ReaderError toError(ProcessingException exception) {
        // A null exception gives a null error, so a finish without an exception reports no error.
        return exception == null ? null : new ReaderError(exception.getCode(), exception.getMessage());
    }
}
