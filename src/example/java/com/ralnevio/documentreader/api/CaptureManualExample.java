/*
 * Exercises the capture screen's manual paths under Robolectric with a shadowed device camera. The
 * tests cover a capture button that takes a still picture, multi-page reading of a card's two
 * sides, the camera-switch, torch, frame and tap-to-focus controls, and the crop screen opened
 * when manual crop is on. open() adds a front camera and the completion callback before the screen
 * opens, then feeds three empty frames. Each test sets its static options before open, and
 * defaults() resets them after every test because they are shared static state.
 */
package com.ralnevio.documentreader.api;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The capture screen by button, page by page, through its controls and with manual crop, as an app starts it; the
 * camera (with a
 * torch, focus and zoom) is shown frames and takes a picture drawn here:
 * mvn -q -Pstart test -Dtest=CaptureManualExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureScreen.DeviceCamera.class)
public class CaptureManualExample {

    /**
     * One card-sized frame, reused wherever a test shows a document without needing it to fill the
     * view.
     */
    private static final byte[] CARD = CaptureScreen.frame(380, 250, 0);
    private CaptureScreen screen;
    private CaptureActivity3 activity;

    @After
    public void defaults() {
        CaptureConfig.captureMode = 0;
        CaptureConfig.captureButtonShown = false;
        UiCustomization.pageAnimationEnabled = false;
        // Reset to null rather than false: null is the unset state of this field.
        ReaderCore.getInstance().getParams().multipageProcessing = null;
        ReaderCore.getInstance().getParams().manualCrop = false;
    }

    /**
     * The app's part: its completion callback, on a device with a back and a front camera; then the screen opens
     * and skips its first three frames.
     */
    private void open(String run) throws Exception {
        System.out.println("== " + run);
        screen = new CaptureScreen("FullAuth", true);
        // A front camera at index 1 with its sensor at 270° gives the switch-camera control a
        // second camera to move to.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        ReaderCore.getInstance().completion = (action, result, error) -> {
            StringBuilder text = new StringBuilder("[app] action " + action);
            if (result != null && result.textResult != null)
                text.append(", format ").append(result.getStringValue(1)).append(", pages done ")
                        .append(result.status.getDetails().getPagesProcessed());
            // The first image arrives as base64 JPEG, and decoding it gives its pixel size;
            // decodeByteArray returns null for data it cannot decode, and getWidth would then
            // throw.
            if (result != null && result.images != null) {
                byte[] jpeg = Base64.decode(result.images.get(0), Base64.DEFAULT);
                Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                text.append(", image ").append(image.getWidth()).append(" x ").append(image.getHeight());
            }
            if (error != null)
                text.append(", error ").append(error);
            System.out.println(text);
        };
        activity = screen.open();
        byte[] empty = CaptureScreen.frame(0, 0, 0);
        screen.feed(empty, empty, empty);
        show();
    }

    private void show() {
        // "finishing" is appended only once the activity is finishing.
        System.out.println("[screen] status: " + screen.text(R.id.statusText) + " | result: "
                + screen.text(R.id.resultText) + (activity.isFinishing() ? " | finishing" : ""));
    }

    private void user(String action, int button) {
        System.out.println("[user] " + action);
        screen.click(button);
    }

    @Test
    public void captureByButton() throws Exception {
        CaptureConfig.captureMode = 2;
        CaptureConfig.captureButtonShown = true;
        open("capture by button");
        System.out.println("[camera] a card in view");
        screen.feed(CARD, CARD);
        show();
        // The shadow camera's next picture is set before the click that asks for one.
        CaptureScreen.DeviceCamera.picture = CaptureScreen.picture(380, 250, 1);
        System.out.println("[user] presses the capture button; the camera takes a picture of the card");
        activity.findViewById(ViewIds.captureButton).performClick();
        // Printed right after the click, and again after settle lets the work the picture posted
        // to the looper run.
        show();
        CaptureScreen.settle();
        show();
    }

    @Test
    public void aCardPageByPage() throws Exception {
        ReaderCore.getInstance().getParams().multipageProcessing = true;
        UiCustomization.pageAnimationEnabled = true;
        open("a card page by page (multi-page processing)");
        System.out.println("[camera] the card's front, held still");
        screen.feed(CARD, CARD);
        show();
        System.out.println("[camera] the card's back, held still");
        screen.feed(CARD, CARD);
        show();
    }

    @Test
    public void controls() throws Exception {
        open("the controls");
        // Two presses: the first moves to the other camera and the second back, each printing the
        // camera index and sensor orientation.
        for (int i = 0; i < 2; i++) {
            user("switches the camera", ViewIds.switchCameraButton);
            System.out.println("[screen] camera " + activity.cameraFragment.getCameraIndex() + " open, sensor at "
                    + activity.cameraFragment.getSensorOrientation() + "°");
        }
        // The camera is read from the fragment's private field by reflection, so the test can
        // inspect its flash mode and focus areas directly.
        Camera camera = ReflectionHelpers.getField(activity.cameraFragment, "camera");
        for (int i = 0; i < 2; i++) {
            // Two presses toggle the torch on and then off, each printed with the camera's flash
            // mode.
            user("presses the torch button", ViewIds.torchButton);
            System.out.println("[screen] torch " + (activity.cameraFragment.isTorchOn() ? "on" : "off")
                    + ", camera flash mode " + camera.getParameters().getFlashMode());
        }
        // The overlay is the fragment held in the ui container, found by its container id.
        CaptureUiFragment overlay = (CaptureUiFragment) activity.getSupportFragmentManager()
                .findFragmentById(ViewIds.uiContainer);
        for (int i = 0; i < 2; i++) {
            user("presses the frame button", ViewIds.overlayButton);
            System.out.println("[screen] document frame " + overlay.getFrameRect().toShortString());
        }
        View root = overlay.getView();
        System.out.println("[user] taps the preview at 100,300");
        // A down and an up at the same point with zero times make a tap; idle(400) then advances
        // the looper so the focus request reaches the camera before its focus-areas parameter is
        // read.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
        CaptureScreen.idle(400);
        System.out.println("[camera] focus asked for at " + camera.getParameters().get("focus-areas")
                + "; it focuses");
        // The shadow camera never focuses on its own; this reports success to the auto-focus
        // callback the screen registered.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        user("closes the screen", ViewIds.closeButton);
        show();
    }

    @Test
    public void manualCrop() throws Exception {
        ReaderCore.getInstance().getParams().manualCrop = true;
        open("manual crop");
        System.out.println("[camera] a card that fills the view, held still");
        // Larger than CARD, so the card fills the view.
        byte[] card = CaptureScreen.frame(560, 370, 0);
        screen.feed(card, card);
        show();
        // Robolectric only records the start of the crop screen; the intent is taken from the
        // capture activity's shadow and built into an activity here.
        ManualCropActivity crop = Robolectric.buildActivity(ManualCropActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ManualCropActivity.CropView view = crop.findViewById(R.id.cropView);
        Bitmap image = ReaderCore.getInstance().cropImage;
        System.out.println("[crop screen] frame " + view.getFrame().toShortString() + " on the " + image.getWidth()
                + " x " + image.getHeight() + " image");
        System.out.println("[user] drags the frame's top left corner to the middle of the screen");
        // A down at 0,0 grabs the top left corner, the move drags it to the view's centre and the
        // up releases it; the frame is printed before and after to show the change.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, view.getWidth() / 2f,
                view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f,
                view.getHeight() / 2f, 0));
        System.out.println("[crop screen] frame " + view.getFrame().toShortString());
        System.out.println("[user] presses Done");
        crop.findViewById(R.id.cropDone).performClick();
        System.out.println("[crop screen] finishing: " + crop.isFinishing());
    }
}
