/*
 * The constructor sets up the app's side: a completion callback that logs each call, the scenario,
 * one back camera and the camera permission. open() then launches the activity, and feed() pushes
 * synthetic NV21 frames through the preview callback of the camera the fragment holds. settle()
 * and idle() let the main looper and the worker threads catch up after each step, so tests can
 * assert right after a call. frame(), irFrame() and picture() build the synthetic scenes, and
 * DeviceCamera adds torch and zoom and returns the JPEG stored in its static field.
 */
package com.ralnevio.documentreader.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import core.LegacyCameraFragment;
import errors.ReaderError;
import model.RecognitionResults;

/**
 * Launches CaptureActivity3 under Robolectric as an app would (completion callback, scenario, camera permission),
 * with Robolectric's shadowed legacy camera, and feeds the preview frames it draws.
 */
public class CaptureScreen {

    /**
     * Every synthetic preview frame is 640 x 480.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /** Every call of the app's completion callback: "action" or "action code". */
    public final List<String> calls = new ArrayList<>();
    /**
     * Stays -1 until the first completion call.
     */
    public int lastAction = -1;
    public RecognitionResults lastResults;
    public ReaderError lastError;
    /**
     * Set by open(); text(), click() and feed() need it, so open() must come first.
     */
    public ActivityController<CaptureActivity3> controller;

    /** The app's part: the callback, the scenario, one back camera (sensor at 90°) and the camera permission. */
    public CaptureScreen(String scenario, boolean cameraPermission) {
        // Rewrites shared statics and the ReaderCore fields, so a new instance replaces the
        // previous instance's callback and camera setup.
        CaptureConfig.cameraApi = 1;
        UiCustomization.statusText = null;
        UiCustomization.statusTextColor = Color.WHITE;
        UiCustomization.frameColor = Color.WHITE;
        ReaderCore core = ReaderCore.getInstance();
        // Clears results left by earlier tests.
        core.results = null;
        core.getParams().setScenario(scenario);
        core.completion = (action, results, error) -> {
            // Logs the action alone when there is no error, and otherwise the action and the error
            // code, e.g. "4 422".
            calls.add(error == null ? String.valueOf(action) : action + " " + error.code);
            lastAction = action;
            lastResults = results;
            lastError = error;
        };
        // Clearing first leaves exactly one camera, id 0; a test that wants a front camera adds it
        // after constructing this.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        if (cameraPermission)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
    }

    public CaptureActivity3 open(Intent intent) {
        // setup() runs create, start, resume and visible; settle() then gives the camera and the
        // workers time to start.
        controller = Robolectric.buildActivity(CaptureActivity3.class, intent).setup();
        settle();
        return controller.get();
    }

    public CaptureActivity3 open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), CaptureActivity3.class));
    }

    /** Runs the main looper while the screen's and the engine's worker threads answer. */
    public static void settle() {
        // 40 rounds of idling plus 5 ms sleeps give the worker threads about 200 ms of real time,
        // and the main looper is drained in between so the results they post get run.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Hands the frames, one after another, to the preview callback the camera fragment set on the camera. */
    public void feed(byte[]... frames) throws ReflectiveOperationException {
        // The fragment's camera field is private; it is read again for each frame.
        Field field = LegacyCameraFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        for (byte[] frame : frames)
            shadowOf((Camera) field.get(controller.get().cameraFragment)).invokePreviewCallback(frame);
        settle();
    }

    /**
     * An NV21 preview frame: a dark, slightly uneven scene and, when width > 0, a bright document of that size
     * (in frame pixels) at the centre, turned by the angle in degrees.
     */
    public static byte[] frame(int width, int height, double angle) {
        // NV21 is a full luma plane followed by interleaved chroma at quarter resolution: 640 *
        // 480 * 3 / 2 = 460800 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        double cos = Math.cos(Math.toRadians(angle)), sin = Math.sin(Math.toRadians(angle));
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                double dx = x - WIDTH / 2.0, dy = y - HEIGHT / 2.0;
                // (u, v) is the pixel's offset from the centre turned back by the angle, so the
                // document test is against an axis-aligned width x height rectangle.
                double u = dx * cos + dy * sin, v = -dx * sin + dy * cos;
                boolean document = Math.abs(u) <= width / 2.0 && Math.abs(v) <= height / 2.0;
                // Document luma runs from 215 to 221 and background from 40 to 50; the small
                // modulo patterns make both uneven.
                nv21[y * WIDTH + x] = (byte) (document ? 215 + (x + y) % 7 : 40 + (x * 7 + y * 3) % 11);
            }
        // Chroma of 128 is neutral, so the frame is greyscale.
        for (int i = WIDTH * HEIGHT; i < nv21.length; i++)
            nv21[i] = (byte) 128;
        return nv21;
    }

    /** An IR frame of a colour camera: a dark scene, the document of frame(380, 240, 0) in the red (V) plane only. */
    public static byte[] irFrame() {
        // Starts from a scene with no document.
        byte[] nv21 = frame(0, 0, 0);
        // Steps of 2 in both directions hit each chroma sample once. Since x stays even, each
        // write lands on the V byte of its pair. The 240-row, 380-column region matches frame(380,
        // 240, 0)'s document, while the luma stays dark.
        for (int y = HEIGHT / 2 - 120; y < HEIGHT / 2 + 120; y += 2)
            for (int x = WIDTH / 2 - 190; x < WIDTH / 2 + 190; x += 2)
                nv21[WIDTH * HEIGHT + y / 2 * WIDTH + x] = (byte) 228;
        return nv21;
    }

    public String text(int id) {
        TextView view = controller.get().findViewById(id);
        // Returns null when the view is absent; the view must be a TextView.
        return view == null ? null : view.getText().toString();
    }

    public void click(int id) {
        // Throws NullPointerException when the id isn't in the layout.
        controller.get().findViewById(id).performClick();
        settle();
    }

    /** Lets the time pass on the main looper, then settles. */
    public static void idle(long millis) {
        // idleFor advances the looper clock by millis and runs the delayed messages that fall due;
        // settle() then gives the threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * A JPEG picture as the camera takes it, scale times the preview's size: a light document of that size (in
     * preview pixels) at the centre of a dark ground.
     */
    public static byte[] picture(int width, int height, int scale) {
        // The canvas is scaled, so the rectangle is given in preview pixels and grows with the
        // bitmap; at scale 1, picture(380, 240, 1) spans (130, 120) to (510, 360).
        Bitmap bitmap = Bitmap.createBitmap(WIDTH * scale, HEIGHT * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.LTGRAY);
        canvas.drawRect((WIDTH - width) / 2f, (HEIGHT - height) / 2f, (WIDTH + width) / 2f, (HEIGHT + height) / 2f,
                paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * A camera with a torch, tap focus and zoom up to 4x, whose still picture is the one set here (under
     * {@code @Config(shadows = CaptureScreen.DeviceCamera.class)} and native graphics).
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        public static byte[] picture;
        @RealObject
        private Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // The extra keys are added only while zoom-supported is absent, so a flash mode or
            // zoom the screen later sets on these parameters is not overwritten.
            if (parameters.get("zoom-supported") == null) {
                parameters.set("flash-mode-values", "off,torch");
                parameters.set("zoom-supported", "true");
                // Zoom indexes 0 to 2 map to ratios of 1x, 2x and 4x; max-zoom 2 is the last
                // index.
                parameters.set("zoom-ratios", "100,200,400");
                parameters.set("max-zoom", "2");
            }
            return parameters;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Runs both callbacks at once on the calling thread and skips the raw one. picture
            // must be set beforehand, because it is static and shared across tests.
            shutter.onShutter();
            jpeg.onPictureTaken(picture, camera);
        }
    }
}
