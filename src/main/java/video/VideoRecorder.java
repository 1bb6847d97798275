/*
 * The base type that recorders extend: start, addFrame and stop are left to subclasses, while the
 * listener slot lives here so they can call it when a recording ends.
 */
package video;

/**
 * Records a capture's preview frames.
 */
public abstract class VideoRecorder {

    /** Told when a recording ends: action 0 with the file, 2 when nothing was recorded. */
    public interface OnFinishedListener {
        void onFinished(int action, String path);
    }

    /**
     * Protected so a subclass can read it when a recording finishes; null means nobody is told.
     */
    protected OnFinishedListener listener;

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    /** Starts a recording; orientation is the screen's (0 portrait, 1 and 2 landscape). */
    public abstract void start(int orientation);

    /** Records an NV21 frame of the given size. */
    public abstract void addFrame(byte[] frame, int width, int height);

    public abstract void stop();
}
