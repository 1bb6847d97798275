/*
 * Carries a screen's end to the app in one call: the action code, what was read and any error.
 */
package callbacks;

import errors.ReaderError;
import model.RecognitionResults;

/**
 * The app's callback: how a screen ended (action), what was read and the error, if any.
 * Action codes: 0 = done, 3 = skipped by the user, 4 = error, 6 = timed out.
 */
public interface CompletionCallback {
    void onFrameProcessingCompleted(int action, RecognitionResults result, ReaderError error);
}
