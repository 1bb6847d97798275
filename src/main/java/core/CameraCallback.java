package core;

/**
 * Implemented by the activity that hosts a {@link CameraFragment}; the fragment finds it through its host and
 * calls it on the main thread.
 */
public interface CameraCallback {

    /** A preview frame, in the fragment's frame format and size. */
    void onFrame(byte[] imgBytes);

    /** Called after every camera open: the first one, each switch and each replacement of the fragment. */
    void onCameraSwitched(boolean success);
}
