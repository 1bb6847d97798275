/*
 * Receives the saved recording's file with the session id it was made under.
 */
package callbacks;

import java.io.File;

/**
 * The app's listener for a capture's recording.
 */
public interface VideoCallback {

    void onVideoSaved(String sessionId, File file);
}
