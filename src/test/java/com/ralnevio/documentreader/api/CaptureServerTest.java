/*
 * Runs the capture screen against a DocumentWebService that serverProcessing() starts and
 * defaults() closes, with its URL placed in the reader config. Tests pick a processing mode and
 * page count, open the screen through CaptureScreen, and take pictures with PictureCamera or feed
 * preview frames. They then wait with until() for the HTTP reply to reach the app and check the
 * completion calls and the result. The last test turns server processing off and checks instead
 * the Motion JPEG files recorded per orientation and reported through the video callback.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.OrientationEventListener;

import com.ralnevio.documentreader.api.internal.utils.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import callbacks.VideoCallback;
import service.DocumentWebService;

/** Server processing of pictures and of a device result's images, and the recording of the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureServerTest.PictureCamera.class)
public class CaptureServerTest {

    /**
     * Constructed per test, granting the camera permission and setting the FullAuth scenario.
     */
    private final CaptureScreen screen = new CaptureScreen("FullAuth", true);
    private DocumentWebService service;
    private CaptureActivity3 activity;

    /** Robolectric's camera, taking the picture the test sets (its own takes an empty one). */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static, so each test sets it before a picture is taken.
         */
        static byte[] jpeg;
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback picture) {
            shutter.onShutter();
            // Handed over synchronously, as in CaptureScreen.DeviceCamera, but without the torch
            // or zoom parameters.
            picture.onPictureTaken(jpeg, camera);
        }
    }

    @Before
    public void serverProcessing() throws Exception {
        // A new service per test; its URL goes into the reader config before the screen opens.
        service = new DocumentWebService();
        CaptureConfig.readerConfig.serverUrl = service.url();
        CaptureConfig.serverProcessing = true;
    }

    @After
    public void defaults() {
        service.close();
        // A fresh ReaderConfig drops the test server's URL, and the other switches go back to the
        // values the tests start from.
        CaptureConfig.readerConfig = new ReaderConfig();
        CaptureConfig.serverProcessing = false;
        CaptureConfig.processingMode = 2;
        CaptureConfig.pageCount = 0;
        CaptureConfig.captureButtonShown = false;
        CaptureConfig.videoRecordingEnabled = false;
    }

    /** A JPEG picture of the scene CaptureScreen.frame draws. */
    private static byte[] picture(int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The picture is the preview scene converted to a bitmap, so the server sees the same
        // document the preview shows.
        ImageUtils.frameToBitmap(CaptureScreen.frame(width, height, 0), CaptureScreen.WIDTH, CaptureScreen.HEIGHT)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    private void openWithPictures() throws Exception {
        // The button has to be shown before open().
        CaptureConfig.captureButtonShown = true;
        activity = screen.open();
        // A 560 x 380 document; tests may replace it before clicking.
        PictureCamera.jpeg = picture(560, 380);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        CaptureScreen.settle();
    }

    /** Runs the main looper until the condition holds (the reply comes over HTTP); fails after 10 s. */
    private static void until(BooleanSupplier condition) {
        // Up to 50 settles of about 200 ms each, roughly 10 s; the final assertion fails if the
        // condition still doesn't hold.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
            CaptureScreen.settle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void picturesAreCollectedUntilThePageCountThenSentAndTheReplyReachesTheApp() throws Exception {
        // Mode 0 collects pictures and sends them together once the page count is reached.
        CaptureConfig.processingMode = 0;
        CaptureConfig.pageCount = 2;
        openWithPictures();
        click(ViewIds.captureButton);
        // After the first picture the screen asks for the next page, and nothing has been reported
        // yet.
        until(() -> "Next page".equals(screen.text(R.id.resultText)));
        assertTrue(screen.calls.isEmpty());
        click(ViewIds.captureButton);
        until(activity::isFinishing);
        // The app hears 7, then 0 with the server's two-page result, whose string value 1 is ID-3.
        assertEquals(List.of("7", "0"), screen.calls);
        assertEquals(2, screen.lastResults.status.getDetails().getPagesProcessed());
        assertEquals(2, screen.lastResults.documentPositions.size());
        assertEquals("ID-3", screen.lastResults.getStringValue(1));
    }

    @Test
    public void theProcessButtonSendsWhatWasCollected() throws Exception {
        CaptureConfig.processingMode = 0;
        // A page count of 3 is not reached: the process button, shown after the first picture,
        // sends just that one.
        CaptureConfig.pageCount = 3;
        openWithPictures();
        click(ViewIds.captureButton);
        until(() -> activity.findViewById(ViewIds.processButton).isShown());
        click(ViewIds.processButton);
        until(activity::isFinishing);
        assertEquals(List.of("7", "0"), screen.calls);
        assertEquals(1, screen.lastResults.status.getDetails().getPagesProcessed());
    }

    @Test
    public void aDeviceResultsImagesAreSentAndTheServersResultReachesTheApp() throws Exception {
        // In mode 1 the device reads the preview first (callback 1), then its images go to the
        // server (7), and the server's result ends the screen (0).
        CaptureConfig.processingMode = 1;
        activity = screen.open();
        // Three empty frames and then two card frames, as in CaptureManualTest.scan().
        screen.feed(CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0));
        screen.feed(CaptureScreen.frame(380, 250, 0), CaptureScreen.frame(380, 250, 0));
        until(activity::isFinishing);
        assertEquals(List.of("1", "7", "0"), screen.calls);
        // The final result has no images and reports one page.
        assertNull(screen.lastResults.images);
        assertEquals(1, screen.lastResults.status.getDetails().getPagesProcessed());
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
    }

    @Test
    public void aDeviceResultWithoutImagesEndsTheScreenWithIt() throws Exception {
        CaptureConfig.processingMode = 1;
        openWithPictures();
        // An empty scene, so the device finds no document and the screen ends with only 0; no 7 is
        // heard.
        PictureCamera.jpeg = picture(0, 0);
        click(ViewIds.captureButton);
        until(activity::isFinishing);
        assertEquals(List.of("0"), screen.calls);
        assertFalse(screen.lastResults.documentDetected);
        assertNull(screen.lastResults.images);
    }

    @Test
    public void aReplyAfterCloseIsIgnored() throws Exception {
        CaptureConfig.processingMode = 0;
        CaptureConfig.pageCount = 1;
        // The latch makes the service hold its reply until the test counts it down, after Close.
        service.hold = new CountDownLatch(1);
        openWithPictures();
        click(ViewIds.captureButton);
        until(() -> screen.calls.contains("7"));
        click(ViewIds.closeButton);
        // Releases the reply, then settles ten times so that a late callback would show up in
        // calls.
        service.hold.countDown();
        for (int i = 0; i < 10; i++)
            CaptureScreen.settle();
        // Only the send and the close are heard: 7, then 3.
        assertEquals(List.of("7", "3"), screen.calls);
    }

    @Test
    public void theServiceAnswersAnImageWithoutADocumentWithAnError() throws Exception {
        CaptureConfig.processingMode = 0;
        openWithPictures();
        // No document in the picture: the service answers 422, reported as action 4 with that
        // code.
        PictureCamera.jpeg = picture(0, 0);
        click(ViewIds.captureButton);
        until(activity::isFinishing);
        assertEquals(List.of("7", "4 422"), screen.calls);
        assertEquals("No document read in image 1", screen.lastError.message);
    }

    /**
     * Collects "session file" strings from the video callback.
     */
    private final List<String> videos = new ArrayList<>();
    /**
     * Held in a field because ReaderCore keeps only a weak reference to it.
     */
    private final VideoCallback videoCallback = (sessionId, file) -> videos.add(sessionId + " " + file);

    @Test
    public void thePreviewIsRecordedPerOrientationAndTheAppHearsOfEachVideo() throws Exception {
        // Recording is checked without a server.
        CaptureConfig.serverProcessing = false;
        CaptureConfig.videoRecordingEnabled = true;
        ReaderCore.getInstance().videoCallbackRef = new WeakReference<>(videoCallback);
        activity = screen.open();
        // Three frames are recorded before the orientation changes.
        screen.feed(CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0));
        Field listener = CaptureActivity3.class.getDeclaredField("orientationListener");
        listener.setAccessible(true);
        ((OrientationEventListener) listener.get(activity)).onOrientationChanged(90);
        until(() -> videos.size() == 1);
        String session = ReaderCore.getInstance().sessionId.toString();
        // The callback string is the session id, a space and the file path.
        File first = new File(videos.get(0).substring(session.length() + 1));
        assertTrue(videos.get(0).startsWith(session + " "));
        // The first segment is named capture-0- and holds the three empty frames.
        assertTrue(first.getName().startsWith("capture-0-"));
        assertEquals(3, jpegs(Files.readAllBytes(first.toPath())));

        int frames = 0;
        // Card frames are fed until the screen finishes, at most 5, and every fed frame is counted
        // into the second video.
        while (!activity.isFinishing() && frames < 5) {
            screen.feed(CaptureScreen.frame(420, 290, 0));
            frames++;
        }
        until(() -> videos.size() == 2);
        assertTrue(activity.isFinishing());
        // The app's result carries the same session id as the videos.
        assertEquals(session, screen.lastResults.sessionId);
        File second = new File(videos.get(1).substring(session.length() + 1));
        assertTrue(second.getName().startsWith("capture-1-"));
        assertEquals(frames, jpegs(Files.readAllBytes(second.toPath())));
    }

    /** The JPEG images in a Motion JPEG stream (each starts with the SOI marker, which appears nowhere else). */
    private static int jpegs(byte[] stream) {
        // An SOI marker is FF D8; i + 1 < length keeps the pair in bounds.
        int count = 0;
        for (int i = 0; i + 1 < stream.length; i++)
            if ((stream[i] & 0xFF) == 0xFF && (stream[i + 1] & 0xFF) == 0xD8)
                count++;
        return count;
    }
}
