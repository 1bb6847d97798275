/*
 * The public calls are synchronized and only queue work on the single writer thread, so a
 * recording's open, frame writes and finish run in call order. Between stop and the next start the
 * file field is null, so addFrame and a second stop do nothing.
 */
package video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.documentreader.api.VideoConfig;
import com.ralnevio.documentreader.api.internal.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the preview frames as a Motion JPEG video: each NV21 frame becomes a JPEG, written one after another as
 * they come to a ".mjpeg" file in the app's cache (its name holds the recording orientation), off the main thread;
 * the listener hears of the file on the main thread. A recording without frames leaves no file.
 */
public class FrameVideoRecorder extends VideoRecorder {

    private final File directory;
    private final boolean overwrite;
    private final VideoConfig config;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private File file;
    /** Touched on the writer thread only. */
    private OutputStream out;
    /**
     * Counts frames queued in the current recording, not frames written; it drives both the
     * maxFrames cap and whether stop keeps the file.
     */
    private int frames;

    /** With overwrite, every recording goes to the same file. */
    public FrameVideoRecorder(Context context, boolean overwrite, VideoConfig config) {
        this.directory = context.getCacheDir();
        this.overwrite = overwrite;
        this.config = config != null ? config : new VideoConfig();
    }

    @Override
    public synchronized void start(int orientation) {
        if (file != null)
            return;
        try {
            // With overwrite, the fixed name is reused and reopened, so the earlier recording's
            // content is truncated. Otherwise createTempFile makes a new name for each recording,
            // starting with capture-1- for orientation 1.
            file = overwrite ? new File(directory, "capture.mjpeg")
                    : File.createTempFile("capture-" + orientation + "-", ".mjpeg", directory);
        } catch (IOException e) {
            // If the file cannot be made, the file field stays null and the recording never
            // starts.
            return;
        }
        frames = 0;
        // The file is captured in a local so the queued task opens this recording's file even if
        // stop clears the field first.
        File target = file;
        writer.execute(() -> open(target));
    }

    private void open(File target) {
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            out = null;
        }
    }

    @Override
    public synchronized void addFrame(byte[] frame, int width, int height) {
        if (file == null || frames >= config.maxFrames)
            return;
        frames++;
        // The frame is copied because the write runs later on the writer thread, after the caller
        // may already have reused its buffer.
        byte[] copy = frame.clone();
        writer.execute(() -> write(copy, width, height));
    }

    private void write(byte[] frame, int width, int height) {
        // With no open stream the frame is dropped; otherwise each frame appends one quality-80
        // JPEG.
        if (out != null)
            ImageUtils.frameToBitmap(frame, width, height).compress(Bitmap.CompressFormat.JPEG, 80, out);
    }

    @Override
    public synchronized void stop() {
        if (file == null)
            return;
        File target = file;
        int action = frames > 0 ? 0 : 2;
        file = null;
        writer.execute(() -> finish(target, action));
    }

    private void finish(File target, int action) {
        try {
            if (out != null)
                out.close();
        } catch (IOException ignored) {
        }
        out = null;
        if (action == 2)
            target.delete();
        // The listener is read once, so the one that gets posted is the listener set when this
        // recording finished.
        OnFinishedListener l = listener;
        if (l != null)
            main.post(() -> l.onFinished(action, target.getPath()));
    }
}
