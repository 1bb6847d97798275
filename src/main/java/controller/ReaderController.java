/*
 * The default methods do nothing, so an implementation overrides only the events it wants: start,
 * progress and retry.
 */
package controller;

import exceptions.RetryResult;
import results.Progress;

/**
 * Tells the app how a chip read goes: the app sets DocumentReader.rfidController to its own to hear of it.
 * notifyProgress is called on a worker thread.
 */
public interface ReaderController {
    default void notifyReadingStarted() {
    }

    default void notifyProgress(Progress progress) {
    }

    default void notifyRetry(RetryResult retry) {
    }
}
