/*
 * Drives the capture screen through CaptureScreen. Each test sets the static CaptureConfig and
 * UiCustomization switches and the shared ProcessParams, then opens the activity. It feeds NV21
 * preview frames or fires sensor, touch and click events, and checks the completion codes in
 * screen.calls, the texts and icons shown and the camera's parameters. scan() is the usual start
 * for reading tests, and defaults() puts every switch back afterwards, since these statics outlive
 * one test. The class-level config swaps in DeviceCamera, so the camera has a torch, zoom and a
 * settable still picture.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The capture screen by button, in locate mode, page by page, through its controls, turned, moved and flipped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureScreen.DeviceCamera.class)
public class CaptureManualTest {

    /**
     * A 380 x 250 upright document at the centre of the 640 x 480 preview frame; most tests feed
     * this card.
     */
    private static final byte[] CARD = CaptureScreen.frame(380, 250, 0);
    /**
     * Built per test instance, so the completion callback, the FullAuth scenario, the back camera
     * and the camera permission are set up again for each test.
     */
    private final CaptureScreen screen = new CaptureScreen("FullAuth", true);
    /**
     * The same params object the screen reads, so settings made here before open() reach it.
     */
    private final ProcessParams params = ReaderCore.getInstance().getParams();

    @After
    public void defaults() {
        // Resets every static switch the tests set, since statics can keep their values into the
        // next test.
        CaptureConfig.captureMode = CaptureConfig.pageCount = CaptureConfig.orientation = 0;
        CaptureConfig.captureButtonShown = CaptureConfig.locateMode = params.manualCrop = false;
        UiCustomization.pageAnimationEnabled = false;
        params.captureScenario = null;
        params.multipageProcessing = params.flipRequired = null;
    }

    /**
     * Opens the screen and first feeds three frames with no document; these produce no completion
     * call, so later checks on screen.calls see only what the cards caused.
     */
    private CaptureActivity3 scan() throws Exception {
        CaptureActivity3 activity = screen.open();
        byte[] empty = CaptureScreen.frame(0, 0, 0);
        screen.feed(empty, empty, empty);
        return activity;
    }

    /**
     * The latest completion call; it throws IndexOutOfBoundsException when nothing was called yet,
     * so use it only where a call is expected.
     */
    private String last() {
        return screen.calls.get(screen.calls.size() - 1);
    }

    /** The drawable resource an image view shows. */
    private static int icon(View image) {
        // Reads the resource id Robolectric recorded when the drawable was created, so it compares
        // directly with R.drawable ids; a view that isn't an ImageView throws ClassCastException.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static CaptureUiFragment overlay(CaptureActivity3 activity) {
        // The UI overlay is the fragment in uiContainer; its frame rect and its Orientation
        // argument are what the tests check.
        return (CaptureUiFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.uiContainer);
    }

    private static Camera camera(CaptureActivity3 activity) {
        // Read from the fragment's private field on every call rather than kept, so a camera
        // reopened by switching is picked up.
        return ReflectionHelpers.getField(activity.cameraFragment, "camera");
    }

    @Test
    public void theCaptureButtonTakesAPictureReadWithTheCaptureScenario() throws Exception {
        // Mode 2 with the button shown: preview frames only prompt, and a press takes a still
        // picture that is then read.
        CaptureConfig.captureMode = 2;
        CaptureConfig.captureButtonShown = true;
        params.setScenario("Locate"); // would only locate the document
        params.captureScenario = "FullAuth";
        CaptureActivity3 activity = scan();
        // Two card frames bring the prompt, not a result.
        screen.feed(CARD, CARD);
        assertEquals("Press the button to take a picture", screen.text(R.id.statusText));
        // The still is 1280 x 960 with the document 760 x 500, from (260, 230) to (1020, 730); it
        // must be set before the click, because takePicture hands it over at once.
        CaptureScreen.DeviceCamera.picture = CaptureScreen.picture(380, 250, 2); // twice the preview's size
        activity.findViewById(ViewIds.captureButton).performClick();
        assertEquals("Processing…", screen.text(R.id.statusText));
        // Once the reading of the still finishes there is a single call 0, and the scenario is
        // back to Locate, so FullAuth applied only to that picture.
        CaptureScreen.settle();
        assertEquals(List.of("0"), screen.calls);
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
        assertEquals("Locate", params.getScenario());
    }

    @Test
    public void inCaptureMode1TheFirstPressOnlyStartsAutoCapture() throws Exception {
        CaptureConfig.captureMode = 1;
        CaptureConfig.captureButtonShown = true;
        scan();
        screen.feed(CARD);
        // After one card frame, the first press starts auto capture without taking or reporting
        // anything.
        screen.click(ViewIds.captureButton);
        assertTrue(screen.calls.isEmpty());
        // Two more card frames are then enough for a completed read.
        screen.feed(CARD, CARD);
        assertEquals("0", last());
    }

    @Test
    public void locateModeLocatesOnThePreviewThenReadsAPictureWithTheRealScenario() throws Exception {
        // In locate mode the screen replaces the scenario with Locate while the preview runs, as
        // the check after scan() shows.
        CaptureConfig.locateMode = true;
        scan();
        assertEquals("Locate", params.getScenario());
        // A 380 x 240 still at the preview's own size; it is taken as soon as a single card frame
        // is located.
        CaptureScreen.DeviceCamera.picture = CaptureScreen.picture(380, 240, 1);
        screen.feed(CARD);
        assertEquals("Processing…", screen.text(R.id.statusText));
        assertEquals("0", last());
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
        // After the read the scenario is FullAuth again.
        assertEquals("FullAuth", params.getScenario());
    }

    @Test
    public void aCardWithMultipageProcessingIsCapturedPageByPage() throws Exception {
        // Chained assignment makes both switches true; the animation switch is what makes the
        // next-page icon appear.
        params.multipageProcessing = UiCustomization.pageAnimationEnabled = true;
        CaptureActivity3 activity = scan();
        screen.feed(CARD, CARD);
        // After the first page's two frames the callback gets 2 and the screen asks for the next
        // page.
        assertEquals("2", last());
        assertEquals("Next page", screen.text(R.id.resultText));
        assertEquals(R.drawable.capture_next_page, icon(activity.findViewById(R.id.animationImage)));
        screen.feed(CARD, CARD);
        assertEquals("0", last());
        // The final result carries both pages: two processed and two document positions.
        assertEquals(2, screen.lastResults.status.getDetails().getPagesProcessed());
        assertEquals(2, screen.lastResults.documentPositions.size());
    }

    @Test
    public void theConfiguredPageCountEndsTheCapture() throws Exception {
        params.multipageProcessing = true;
        // With a page count of 1 the first page ends capture even with multipage processing on:
        // the callback gets 1 then 0, and the result still reports more pages available.
        CaptureConfig.pageCount = 1;
        scan();
        screen.feed(CARD, CARD);
        assertEquals(List.of("1", "0"), screen.calls);
        assertEquals(1, screen.lastResults.morePagesAvailable);
    }

    @Test
    public void closeEndsWithCode3AndTheResultsSoFar() throws Exception {
        params.multipageProcessing = true;
        scan();
        screen.feed(CARD, CARD);
        // Lets 1600 ms of main-looper time pass; then a smaller 160 x 100 document is fed and
        // Close is pressed partway into the second page.
        CaptureScreen.idle(1600);
        screen.feed(CaptureScreen.frame(160, 100, 0));
        screen.click(ViewIds.closeButton);
        // Close reports 3 with the first page's results rather than null.
        assertEquals("3", last());
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
    }

    @Test
    public void theToolbarSwitchesTheCameraRoundTheTorchAndTheFrame() {
        // A front camera, id 1, with its sensor at 270°, added next to CaptureScreen's back camera
        // 0 at 90°.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        CaptureActivity3 activity = screen.open();
        // Two presses switch to camera 1 and back to 0; each time the fragment takes on the new
        // camera's sensor orientation.
        for (int camera : new int[]{1, 0}) {
            screen.click(ViewIds.switchCameraButton);
            assertEquals(camera, ShadowCamera.getLastOpenedCameraId());
            assertEquals(camera == 1 ? 270 : 90, activity.cameraFragment.getSensorOrientation());
        }
        View torch = activity.findViewById(ViewIds.torchButton);
        View frame = activity.findViewById(ViewIds.overlayButton);
        // The frame at the overlay's default, larger size, kept to compare after the toggles.
        Rect large = overlay(activity).getFrameRect();
        // One press of each button turns the torch on and shrinks the frame; the second presses
        // restore both, ending on the same rect.
        screen.click(ViewIds.torchButton);
        screen.click(ViewIds.overlayButton);
        assertEquals("torch", camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.capture_torch_on, icon(torch));
        assertEquals(R.drawable.capture_overlay_min, icon(frame));
        assertTrue(overlay(activity).getFrameRect().height() < large.height());
        screen.click(ViewIds.torchButton);
        screen.click(ViewIds.overlayButton);
        assertEquals("off", camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.capture_torch_off, icon(torch));
        assertEquals(R.drawable.capture_overlay_max, icon(frame));
        assertEquals(large, overlay(activity).getFrameRect());
    }

    @Test
    public void aTapFocusesAndColoursTheFocusFrameByTheResultAPinchZoomsWithinTheCamerasRange() {
        CaptureActivity3 activity = screen.open();
        View root = overlay(activity).getView();
        // 32 dp in pixels, taken as the focus frame's half-size, so (x - half, y) is a pixel on
        // the frame's left edge.
        int half = Math.round(32 * root.getResources().getDisplayMetrics().density);
        int x = overlay(activity).getFrameRect().centerX(), y = overlay(activity).getFrameRect().centerY();
        for (boolean focused : new boolean[]{true, false}) {
            // A tap at the frame's centre: down and up at the same point.
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            // 400 ms of looper time pass before the autofocus callback fires with the given
            // result.
            CaptureScreen.idle(400);
            shadowOf(camera(activity)).invokeAutoFocusCallback(focused, camera(activity));
            // Draws the overlay into a bitmap to read the focus frame's colour after the result.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            assertEquals(activity.getColor(focused ? R.color.focus_success : R.color.focus_failure),
                    shot.getPixel(x - half, y));
        }
        // the frame's centre is the preview's: the middle of the camera's -1000..1000 range
        assertEquals(new Rect(-100, -100, 100, 100), camera(activity).getParameters().getFocusAreas().get(0).rect);
        // The span grows from 200 px to about 1070 after twelve moves (1.15^12 ≈ 5.35), past the
        // camera's 4x top. Zoom stops at 4, and the parameter index is 2, the 400 entry of
        // DeviceCamera's zoom ratios.
        pinch(root, 200, 1.15f);
        assertEquals(4f, activity.cameraFragment.getZoom(), 0);
        assertEquals(2, camera(activity).getParameters().getZoom());
        // The span shrinks from 1000 px to about 142 (0.85^12 ≈ 0.14), so zoom falls back to 1x,
        // index 0.
        pinch(root, 1000, 0.85f);
        assertEquals(1f, activity.cameraFragment.getZoom(), 0);
        assertEquals(0, camera(activity).getParameters().getZoom());
    }

    /** Two fingers on a line across the view, their span growing by the factor at each of 12 moves. */
    private static void pinch(View view, float span, float factor) {
        // Both fingers sit symmetrically about the view's horizontal centre.
        float x = view.getWidth() / 2f;
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The second pointer needs id 1, because both PointerProperties start with id 0.
        fingers[1].id = 1;
        // The first finger goes down alone at the left end of the starting span.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - span / 2, 100, 0));
        // Step 0 puts the second finger down at the starting span. Steps 1 to 12 are moves at span
        // times factor to the power of the step, since span is multiplied after each event.
        for (int i = 0; i <= 12; i++, span *= factor) {
            at[0].x = x - span / 2;
            at[1].x = x + span / 2;
            // ACTION_POINTER_DOWN with 1 in the pointer-index bits (1 << 8) marks pointer index 1
            // as the one going down.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8
                    : MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void orientationReadingsTurnTheOverlayPastTheHysteresis() {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        CaptureActivity3 activity = screen.open();
        // Pairs of tilt in degrees and expected overlay orientation. 50° turns the overlay to 1,
        // 40° is not enough to turn it back, 30° is, and 275° gives 2.
        int[][] readings = {{0, 0}, {50, 1}, {40, 1}, {30, 0}, {275, 2}};
        for (int[] reading : readings) {
            // Each tilt is delivered and settled before the overlay's argument is read.
            tilt(accelerometer, reading[0]);
            assertEquals(reading[1], overlay(activity).requireArguments().getInt("Orientation"));
        }
    }

    @Test
    public void orientationsFixedInTheSettingsHold() {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        int[][] settings = {{3, 1}, {4, 2}, {2, 1}}; // 2: landscape only, upright readings keep it
        for (int[] setting : settings) {
            CaptureConfig.orientation = setting[0];
            // A new CaptureScreen for each setting resets the callback and the camera, and the
            // activity is opened only after the setting is stored.
            CaptureActivity3 activity = new CaptureScreen("FullAuth", true).open();
            // A 90° tilt and then an upright reading; the fixed setting keeps the orientation
            // given in the pair.
            tilt(accelerometer, 90);
            tilt(accelerometer, 0);
            assertEquals(setting[1], overlay(activity).requireArguments().getInt("Orientation"));
        }
    }

    @Test
    public void fastMovementShowsTheMovingHintAndPausesRecognition() throws Exception {
        // Linear acceleration, the reading whose jumps the movement check reacts to here.
        Sensor motion = sensor(Sensor.TYPE_LINEAR_ACCELERATION);
        scan();
        for (float reading : new float[]{0, 100}) {
            // Readings are spaced 40 ms apart in real time; the jump from 0 to 100 brings up the
            // moving hint.
            Thread.sleep(40);
            send(motion, reading, 0);
        }
        assertEquals("The device is moving", screen.text(R.id.resultText));
        // While the device counts as moving, card frames produce no completion call.
        screen.feed(CARD, CARD);
        assertTrue(screen.calls.isEmpty());
        Thread.sleep(40);
        // A second reading of 100, unchanged from the last, ends the pause, and two cards are then
        // read.
        send(motion, 100, 0);
        screen.feed(CARD, CARD);
        assertEquals("0", last());
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static Sensor sensor(int type) {
        // Every test adds its sensor before opening the screen.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    /** Gravity as the accelerometer reads it with the device turned by the angle from upright. */
    private static void tilt(Sensor accelerometer, int degrees) {
        // At 0° the reading is x 0, y 9.8 (upright); at 90° it is x -9.8, y about 0.
        double angle = Math.toRadians(degrees);
        send(accelerometer, (float) (-9.8 * Math.sin(angle)), (float) (9.8 * Math.cos(angle)));
    }

    private static void send(Sensor sensor, float x, float y) {
        // Only x and y are set and z stays 0; settle() lets the screen react before the caller
        // checks.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, 0}).build(), sensor);
        CaptureScreen.settle();
    }

    @Test
    public void aCardToTurnOverLightsTheTorchUntilScanningGoesOn() throws Exception {
        // A card that needs turning over: after its first side the callback gets 5, the torch goes
        // on and the turn-over hint shows.
        params.flipRequired = true;
        CaptureActivity3 activity = scan();
        screen.feed(CARD, CARD);
        assertEquals("5", last());
        assertTrue(activity.cameraFragment.isTorchOn());
        assertEquals("Turn the document over", screen.text(R.id.resultText));
        assertEquals(R.drawable.capture_next_page, icon(activity.findViewById(R.id.animationImage)));
        // After 1100 ms of looper time, one more card frame turns the torch off.
        CaptureScreen.idle(1100);
        screen.feed(CARD);
        assertFalse(activity.cameraFragment.isTorchOn());
        // After another 800 ms, two card frames finish the read with 0.
        CaptureScreen.idle(800);
        screen.feed(CARD, CARD);
        assertEquals("0", last());
    }

    @Test
    public void withManualCropTheFinishedResultGoesOnToTheCrop() throws Exception {
        // With manual crop there is no overlay frame, so getFrameRect() returns null.
        params.manualCrop = true;
        CaptureActivity3 activity = scan();
        assertNull(overlay(activity).getFrameRect());
        byte[] card = CaptureScreen.frame(560, 370, 0); // the whole frame is read
        screen.feed(card, card);
        // The read reports 1 then 0 and starts the crop screen, whose intent is read back below.
        assertEquals(List.of("1", "0"), screen.calls);
        assertEquals("ID-1", screen.lastResults.getStringValue(1));

        // the crop screen: the frame starts at the document, a corner is dragged, and Done hands the cut image
        ManualCropActivity crop = Robolectric.buildActivity(ManualCropActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ManualCropActivity.CropView view = crop.findViewById(R.id.cropView);
        Rect document = view.getFrame();
        // Centred like the card in the 640 x 480 preview, at (320, 240); width and height may
        // differ from the card's by up to 8 px.
        assertEquals(320 + "," + 240, document.centerX() + "," + document.centerY()); // the 560 x 370 card
        assertEquals(560, document.width(), 8);
        assertEquals(370, document.height(), 8);
        // Dragging from (0, 0), the view's top-left, to its centre moves the top-left corner
        // inward, while the right edge stays put.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, view.getWidth() / 2f,
                view.getHeight() / 2f, 0));
        Rect frame = view.getFrame();
        assertTrue(frame.left > document.left && frame.top > document.top);
        assertEquals(document.right, frame.right);
        // Done reads the cropped image again, adding a third 0, and its first image is a JPEG of
        // exactly the dragged frame's size.
        crop.findViewById(R.id.cropDone).performClick();
        assertEquals(List.of("1", "0", "0"), screen.calls);
        byte[] jpeg = Base64.decode(screen.lastResults.images.get(0), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(frame.width() + "x" + frame.height(), image.getWidth() + "x" + image.getHeight());
        assertTrue(crop.isFinishing());
        // A separately built crop screen that is left with Back ends with 3.
        Robolectric.buildActivity(ManualCropActivity.class).setup().get().onBackPressed();
        assertEquals("3", last());
    }
}
