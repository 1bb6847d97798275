package video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.documentreader.api.VideoConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the preview frames, one after another as they come, to a file in the app's cache, off the main thread;
 * the listener hears of the file on the main thread.
 */
public class FrameVideoRecorder extends VideoRecorder {

    private final File directory;
    private final boolean overwrite;
    private final VideoConfig config;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private File file;
    private OutputStream out;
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
        file = new File(directory, overwrite ? "capture.frames"
                : "capture-" + System.currentTimeMillis() + "-" + orientation + ".frames");
        frames = 0;
        File target = file;
        writer.execute(() -> open(target));
    }

    private synchronized void open(File target) {
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            out = null;
        }
    }

    @Override
    public synchronized void addFrame(byte[] frame) {
        if (file == null || frames >= config.maxFrames)
            return;
        frames++;
        byte[] copy = frame.clone();
        writer.execute(() -> write(copy));
    }

    private synchronized void write(byte[] frame) {
        try {
            if (out != null)
                out.write(frame);
        } catch (IOException e) {
            out = null;
        }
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
        synchronized (this) {
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
        OnFinishedListener l = listener;
        if (l != null)
            main.post(() -> l.onFinished(action, target.getPath()));
    }
}
