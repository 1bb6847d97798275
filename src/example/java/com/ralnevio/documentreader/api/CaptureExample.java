/*
 * Runs the capture screen under Robolectric with native graphics and prints what the app's
 * callbacks and the screen's two text views report as synthetic frames are fed. Each test builds a
 * CaptureScreen, sets the app-side static configuration and ReaderCore callbacks, and opens the
 * activity. It feeds three empty frames that the screen discards, then feeds scenes and prints
 * status and result after each. The server-processing and recording tests change static
 * CaptureConfig fields and restore them in finally, since statics outlive a single test in the
 * same JVM.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import callbacks.VideoCallback;
import errors.ReaderError;
import model.DocumentPosition;
import model.RecognitionResults;
import service.DocumentWebService;

/**
 * Starts the capture screen as an app would and shows it a document through Robolectric's camera:
 * mvn -q -Pstart test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureExample {

    private CaptureScreen screen;

    @Test
    public void capture() throws Exception {
        screen = new CaptureScreen("FullAuth", true);
        // the app's part: its completion callback
        ReaderCore.getInstance().completion = (action, result, error) -> {
            StringBuilder text = new StringBuilder("[app] action " + action);
            // Position and text result are checked separately because a result may carry either
            // one; getStringValue(1) is read only once a text result exists.
            if (result != null && result.position != null) {
                DocumentPosition position = result.position;
                text.append(": document at ").append(position.angle).append("°, ").append(position.area)
                        .append("% of the frame");
            }
            if (result != null && result.textResult != null)
                text.append(", format ").append(result.getStringValue(1));
            if (error != null)
                text.append(", error ").append(error);
            System.out.println(text);
        };
        CaptureActivity3 activity = screen.open();
        System.out.println("[screen] opened, camera preview " + activity.cameraFragment.getFrameWidth() + "x"
                + activity.cameraFragment.getFrameHeight());
        show();
        for (int i = 0; i < 3; i++)
            screen.feed(CaptureScreen.frame(0, 0, 0)); // the screen skips the first three frames after an open
        step("an empty scene", CaptureScreen.frame(0, 0, 0));
        step("a small document", CaptureScreen.frame(160, 100, 0));
        step("a tilted document", CaptureScreen.frame(380, 240, 15));
        // The screenshot is taken before the final scene, while the screen is still open, since
        // that scene's frame may finish the activity.
        screenshot(activity, new File("target/capture-screen.png"));
        step("a document that fills the frame", CaptureScreen.frame(380, 250, 0));
        System.out.println("[screen] finishing: " + activity.isFinishing());
    }

    /** Processing mode 1: the document the screen reads is sent, as its image, to the web service stand-in. */
    @Test
    public void captureWithServerProcessing() throws Exception {
        // With try-with-resources the service is closed before the finally block restores the
        // configuration.
        try (DocumentWebService service = new DocumentWebService()) {
            screen = new CaptureScreen("FullAuth", true);
            // the app's part: server processing of the result's images, at the service's address, and its callback
            CaptureConfig.serverProcessing = true;
            CaptureConfig.processingMode = 1;
            CaptureConfig.readerConfig.serverUrl = service.url();
            ReaderCore.getInstance().completion = CaptureExample::printServerOutcome;
            System.out.println("[service] " + service.url());
            CaptureActivity3 activity = screen.open();
            for (int i = 0; i < 3; i++)
                screen.feed(CaptureScreen.frame(0, 0, 0));
            step("a document that fills the frame", CaptureScreen.frame(380, 250, 0));
            // Server processing answers over HTTP, so the test runs the looper until the activity
            // finishes rather than reading the status at once.
            waitFor(activity::isFinishing);
            System.out.println("[screen] finishing: " + activity.isFinishing());
        } finally {
            // These are the values the statics are reset to after the test, so later tests don't
            // inherit server processing, processing mode 1 or the service URL.
            CaptureConfig.serverProcessing = false;
            CaptureConfig.processingMode = 2;
            CaptureConfig.readerConfig = new ReaderConfig();
        }
    }

    /**
     * Reports the document count, the images kept, the pages processed and the format.
     * result.status is read only when a text result exists, while documentPositions is read for
     * any non-null result.
     */
    private static void printServerOutcome(int action, RecognitionResults result, ReaderError error) {
        StringBuilder text = new StringBuilder("[app] action " + action);
        if (result != null)
            text.append(": ").append(result.documentPositions.size()).append(" document(s)");
        if (result != null && result.images != null)
            text.append(", ").append(result.images.size()).append(" image(s) kept for the service");
        if (result != null && result.textResult != null)
            text.append(", ").append(result.status.getDetails().getPagesProcessed()).append(" page(s) read, format ")
                    .append(result.getStringValue(1));
        if (error != null)
            text.append(", error ").append(error);
        System.out.println(text);
    }

    /**
     * Held in a field because the library keeps only a WeakReference to it; a lambda with no other
     * strong reference could be collected before the video is reported. Frames are counted by
     * scanning for the JPEG start-of-image pair FF D8 at every offset. The loop stops one byte
     * short so stream[i + 1] stays in range, and the 0xFF masks undo Java's signed bytes. Any read
     * failure is printed rather than propagated.
     */
    private final VideoCallback videoCallback = (sessionId, file) -> {
        try {
            byte[] stream = Files.readAllBytes(file.toPath());
            int frames = 0;
            for (int i = 0; i + 1 < stream.length; i++)
                if ((stream[i] & 0xFF) == 0xFF && (stream[i + 1] & 0xFF) == 0xD8)
                    frames++;
            System.out.println("[app] video of session " + sessionId + ": " + file.getName() + ", " + frames
                    + " JPEG frames, " + stream.length + " bytes");
        } catch (Exception e) {
            System.out.println("[app] video " + file + " unreadable: " + e);
        }
    };

    /** Recording on: the preview goes to a Motion JPEG video per orientation, and the app hears of each. */
    @Test
    public void captureWithRecording() throws Exception {
        try {
            screen = new CaptureScreen("FullAuth", true);
            // the app's part: recording on, and its video callback (held weakly by the library)
            CaptureConfig.videoRecordingEnabled = true;
            ReaderCore.getInstance().videoCallbackRef = new WeakReference<>(videoCallback);
            ReaderCore.getInstance().completion = (action, result, error) -> System.out.println("[app] action "
                    + action + (result != null && result.sessionId != null ? ", session " + result.sessionId : ""));
            CaptureActivity3 activity = screen.open();
            for (int i = 0; i < 3; i++)
                screen.feed(CaptureScreen.frame(0, 0, 0));
            step("a document that fills the frame", CaptureScreen.frame(380, 250, 0));
            // Finishing alone is not enough here: the wait also needs at least one entry in the
            // activity's cache directory. settle then runs the looper once more so anything posted
            // after that can print.
            waitFor(() -> activity.isFinishing() && activity.getCacheDir().list().length > 0);
            CaptureScreen.settle();
            System.out.println("[screen] finishing: " + activity.isFinishing());
        } finally {
            CaptureConfig.videoRecordingEnabled = false;
        }
    }

    /** Runs the main looper until the condition holds (the service answers over HTTP), for up to 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 50 settles, so by the 10 s limit each one stands for about 200 ms. The condition
        // is checked before each settle, so a condition that already holds settles nothing, and
        // one still false after 50 rounds returns without an error.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            CaptureScreen.settle();
    }

    private void step(String scene, byte[] frame) throws Exception {
        System.out.println("[camera] " + scene);
        screen.feed(frame);
        show();
    }

    private void show() {
        System.out.println("[screen] status: " + screen.text(R.id.statusText) + " | result: "
                + screen.text(R.id.resultText));
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap of its laid-out size and writes it as PNG,
     * where the quality 100 has no effect because PNG is lossless. The view must already have a
     * non-zero size, since createBitmap rejects zero width or height, and the target directory
     * must exist.
     */
    private static void screenshot(CaptureActivity3 activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] screenshot: " + png);
    }
}
