package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The capture screen's other ways of working: by button, locate, pages, controls, orientation, motion, flip, crop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureScreen.DeviceCamera.class)
public class CaptureManualTest {

    private final CaptureScreen screen = new CaptureScreen("FullAuth", true);
    private final ProcessParams params = ReaderCore.getInstance().getParams();

    @After
    public void defaults() {
        CaptureConfig.captureMode = 0;
        CaptureConfig.captureButtonShown = false;
        params.captureScenario = null;
        CaptureConfig.locateMode = false;
        CaptureConfig.pageCount = 0;
        CaptureConfig.orientation = 0;
        UiCustomization.pageAnimationEnabled = false;
        UiCustomization.pageAnimationBack = R.drawable.capture_next_page;
        params.multipageProcessing = null;
        params.flipRequired = null;
        params.manualCrop = false;
    }

    private static final byte[] CARD = CaptureScreen.frame(380, 250, 0);

    /** The colour of an image view's placeholder shape. */
    private static int color(View view) {
        return ((GradientDrawable) ((ImageView) view).getDrawable()).getColor().getDefaultColor();
    }

    private String last() {
        return screen.calls.get(screen.calls.size() - 1);
    }

    private static CaptureUiFragment overlay(CaptureActivity3 activity) {
        return (CaptureUiFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.uiContainer);
    }

    private void skipThree() throws Exception {
        byte[] empty = CaptureScreen.frame(0, 0, 0);
        screen.feed(empty, empty, empty);
    }

    @Test
    public void theCaptureButtonTakesAPictureReadWithTheCaptureScenario() throws Exception {
        CaptureConfig.captureMode = 2;
        CaptureConfig.captureButtonShown = true;
        params.setScenario("Locate"); // would only locate the document
        params.captureScenario = "FullAuth";
        CaptureActivity3 activity = screen.open();
        skipThree();
        screen.feed(CaptureScreen.frame(380, 250, 0), CaptureScreen.frame(380, 250, 0));
        assertEquals("Press the button to take a picture", screen.text(R.id.statusText));
        assertTrue(screen.calls.isEmpty());

        CaptureScreen.DeviceCamera.picture = CaptureScreen.picture(380, 250, 0);
        activity.findViewById(ViewIds.captureButton).performClick();
        assertEquals("Processing…", screen.text(R.id.statusText));
        assertTrue(activity.findViewById(R.id.progress).isShown());
        CaptureScreen.settle();
        assertEquals(List.of("0"), screen.calls);
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
        assertEquals("Locate", params.getScenario());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inCaptureMode1TheFirstPressOnlyStartsAutoCapture() throws Exception {
        CaptureConfig.captureMode = 1;
        CaptureConfig.captureButtonShown = true;
        CaptureActivity3 activity = screen.open();
        skipThree();
        screen.feed(CaptureScreen.frame(380, 250, 0));
        screen.click(ViewIds.captureButton);
        assertEquals("Place the document inside the frame", screen.text(R.id.statusText));
        assertTrue(screen.calls.isEmpty());
        assertFalse(activity.isFinishing());
        screen.feed(CaptureScreen.frame(380, 250, 0), CaptureScreen.frame(380, 250, 0));
        assertEquals("0", screen.calls.get(screen.calls.size() - 1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locateModeLocatesOnThePreviewThenReadsAPictureWithTheRealScenario() throws Exception {
        CaptureConfig.locateMode = true;
        CaptureActivity3 activity = screen.open();
        assertEquals("Locate", params.getScenario());
        skipThree();
        screen.feed(CaptureScreen.frame(160, 100, 0));
        assertEquals("Move closer", screen.text(R.id.resultText));
        CaptureScreen.DeviceCamera.picture = CaptureScreen.picture(380, 240, 0);
        screen.feed(CaptureScreen.frame(380, 250, 0));
        assertEquals("Processing…", screen.text(R.id.statusText));
        assertEquals(screen.calls.size() - 1, screen.calls.indexOf("0"));
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
        assertEquals("FullAuth", params.getScenario());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCardWithMultipageProcessingIsCapturedPageByPage() throws Exception {
        params.multipageProcessing = true;
        UiCustomization.pageAnimationEnabled = true;
        UiCustomization.pageAnimationBack = R.drawable.capture_torch_on;
        CaptureActivity3 activity = screen.open();
        skipThree();
        screen.feed(CARD, CARD);
        assertEquals("2", last());
        assertEquals("Next page", screen.text(R.id.resultText));
        assertEquals(0xFFFFEB3B, color(activity.findViewById(R.id.animationImage))); // the page turned to its back
        screen.feed(CARD, CARD);
        assertEquals("0", last());
        assertEquals(2, screen.lastResults.status.getDetails().getPagesProcessed());
        assertEquals(2, screen.lastResults.documentPositions.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theConfiguredPageCountEndsTheCapture() throws Exception {
        params.multipageProcessing = true;
        CaptureConfig.pageCount = 1;
        CaptureActivity3 activity = screen.open();
        skipThree();
        screen.feed(CARD, CARD);
        assertEquals(List.of("1", "0"), screen.calls);
        assertEquals(1, screen.lastResults.morePagesAvailable);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeEndsWithCode3AndTheResultsSoFar() throws Exception {
        params.multipageProcessing = true;
        screen.open();
        skipThree();
        screen.feed(CARD, CARD);
        CaptureScreen.idle(1600);
        screen.feed(CaptureScreen.frame(160, 100, 0));
        screen.click(ViewIds.closeButton);
        assertEquals("3", last());
        assertEquals(1, screen.lastResults.status.getDetails().getPagesProcessed());
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
        assertTrue(screen.controller.get().isFinishing());
    }

    @Test
    public void aCardToTurnOverLightsTheTorchUntilScanningGoesOn() throws Exception {
        params.flipRequired = true;
        CaptureActivity3 activity = screen.open();
        skipThree();
        screen.feed(CARD, CARD);
        assertEquals("5", last());
        assertTrue(activity.cameraFragment.isTorchOn());
        assertEquals("Turn the document over", screen.text(R.id.resultText));
        assertNotNull(((ImageView) activity.findViewById(R.id.animationImage)).getDrawable());
        CaptureScreen.idle(1100);
        screen.feed(CARD);
        assertFalse(activity.cameraFragment.isTorchOn());
        CaptureScreen.idle(800);
        screen.feed(CARD, CARD);
        assertEquals("0", last());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withManualCropTheFinishedResultGoesOnToTheCrop() throws Exception {
        params.manualCrop = true;
        CaptureActivity3 activity = screen.open();
        assertNull(overlay(activity).getFrameRect());
        skipThree();
        byte[] card = CaptureScreen.frame(560, 370, 0); // the whole frame is read
        screen.feed(card, card);
        assertEquals(List.of("1", "0", "0"), screen.calls);
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
    }

    @Test
    public void switchCameraMovesToTheNextCameraAndWrapsAround() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        CaptureActivity3 activity = screen.open();
        assertTrue(activity.findViewById(ViewIds.switchCameraButton).isShown());
        screen.click(ViewIds.switchCameraButton);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(270, activity.cameraFragment.getSensorOrientation());
        assertTrue(activity.cameraFragment.isPreviewReady());
        screen.click(ViewIds.switchCameraButton);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, activity.cameraFragment.getSensorOrientation());
    }

    @Test
    public void theTorchAndOverlayButtonsSwitchAndSwapTheirIcons() {
        CaptureActivity3 activity = screen.open();
        View torch = activity.findViewById(ViewIds.torchButton);
        assertTrue(torch.isShown());
        int off = color(torch);
        screen.click(ViewIds.torchButton);
        assertEquals("torch", camera(activity).getParameters().getFlashMode());
        assertEquals(0xFFFFEB3B, color(torch));
        screen.click(ViewIds.torchButton);
        assertEquals("off", camera(activity).getParameters().getFlashMode());
        assertEquals(off, color(torch));
        int max = color(activity.findViewById(ViewIds.overlayButton));
        Rect large = overlay(activity).getFrameRect();
        screen.click(ViewIds.overlayButton);
        assertTrue(overlay(activity).getFrameRect().height() < large.height());
        assertTrue(max != color(activity.findViewById(ViewIds.overlayButton)));
        screen.click(ViewIds.overlayButton);
        assertEquals(large, overlay(activity).getFrameRect());
        assertEquals(max, color(activity.findViewById(ViewIds.overlayButton)));
    }

    @Test
    public void aTapFocusesThereAndColoursTheFocusFrameByTheResult() {
        CaptureActivity3 activity = screen.open();
        View root = overlay(activity).getView();
        int half = Math.round(32 * root.getResources().getDisplayMetrics().density);
        for (boolean focused : new boolean[]{true, false}) {
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 100, 300));
            root.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 100, 300));
            CaptureScreen.idle(400);
            shadowOf(camera(activity)).invokeAutoFocusCallback(focused, camera(activity));
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            assertEquals(activity.getColor(focused ? R.color.focus_success : R.color.focus_failure),
                    shot.getPixel(100 - half, 300));
        }
        assertEquals(1, camera(activity).getParameters().getFocusAreas().size());
    }

    @Test
    public void aPinchZoomsWithinTheCamerasRange() {
        CaptureActivity3 activity = screen.open();
        View root = overlay(activity).getView();
        pinch(root, 200, 2000);
        assertEquals(4f, activity.cameraFragment.getZoom(), 0);
        assertEquals(30, camera(activity).getParameters().getZoom());
        pinch(root, 800, 200);
        assertEquals(1f, activity.cameraFragment.getZoom(), 0);
        assertEquals(0, camera(activity).getParameters().getZoom());
    }

    /** Two fingers moving apart (or together) across the view's middle, from one span to the other. */
    private static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x - from / 2, y));
        for (int i = 0; i <= 10; i++) {
            float span = from + (to - from) * i / 10;
            view.dispatchTouchEvent(event(t, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : MotionEvent.ACTION_MOVE,
                    x - span / 2, y, x + span / 2, y));
        }
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | 1 << 8, x - to / 2, y, x + to / 2, y));
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, x - to / 2, y));
    }

    /** A touch with a finger at each x, y pair. */
    private static MotionEvent event(long time, int action, float... xy) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
            at[i].pressure = 1;
        }
        return MotionEvent.obtain(time, time, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void orientationReadingsTurnTheOverlayPastTheHysteresis() {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        CaptureActivity3 activity = screen.open();
        int[][] readings = {{0, 0}, {50, 1}, {40, 1}, {30, 0}, {275, 2}};
        for (int[] reading : readings) {
            tilt(accelerometer, reading[0]);
            assertEquals(reading[1], overlay(activity).requireArguments().getInt("Orientation"));
            Rect frame = overlay(activity).getFrameRect();
            assertEquals(reading[1] != 0, frame.width() > frame.height());
        }
    }

    @Test
    public void orientationsFixedInTheSettingsHold() {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        int[][] settings = {{3, 1}, {4, 2}, {1, 0}};
        for (int[] setting : settings) {
            CaptureConfig.orientation = setting[0];
            CaptureActivity3 activity = new CaptureScreen("FullAuth", true).open();
            tilt(accelerometer, 90);
            tilt(accelerometer, 0);
            assertEquals(setting[1], overlay(activity).requireArguments().getInt("Orientation"));
        }
        CaptureConfig.orientation = 2; // landscape only: upright readings keep the landscape in use
        CaptureActivity3 activity = new CaptureScreen("FullAuth", true).open();
        tilt(accelerometer, 90);
        tilt(accelerometer, 0);
        assertEquals(1, overlay(activity).requireArguments().getInt("Orientation"));
    }

    @Test
    public void fastMovementShowsTheMovingHintAndPausesRecognition() throws Exception {
        Sensor motion = sensor(Sensor.TYPE_LINEAR_ACCELERATION);
        screen.open();
        skipThree();
        move(motion, 0);
        move(motion, 20);
        assertEquals("The device is moving", screen.text(R.id.resultText));
        screen.feed(CARD, CARD);
        assertTrue(screen.calls.isEmpty());
        move(motion, 20);
        screen.feed(CARD, CARD);
        assertEquals("0", last());
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    /** Gravity as the accelerometer reads it with the device turned by the angle from upright. */
    private static void tilt(Sensor accelerometer, int degrees) {
        double angle = Math.toRadians(degrees);
        send(accelerometer, (float) (-9.8 * Math.sin(angle)), (float) (9.8 * Math.cos(angle)), 0);
    }

    /** A linear acceleration reading 40 ms after the last one. */
    private static void move(Sensor motion, float along) throws InterruptedException {
        Thread.sleep(40);
        CaptureScreen.idle(40);
        send(motion, along, 0, 0);
    }

    private static void send(Sensor sensor, float x, float y, float z) {
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build(), sensor);
        CaptureScreen.settle();
    }

    private static Camera camera(CaptureActivity3 activity) {
        return ReflectionHelpers.getField(activity.cameraFragment, "camera");
    }
}
