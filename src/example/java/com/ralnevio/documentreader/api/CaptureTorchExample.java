package com.ralnevio.documentreader.api;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import helpers.DeviceUtils;
import model.TextField;
import model.TextValue;

/**
 * Starts the capture screen with a UV/IR torch as an app would: a phone with a BLE torch, then a device with a
 * built-in torch and an IR camera; shows them a document through Robolectric's camera and prints what reaches the
 * app: mvn -q -Pstart test -Dtest=CaptureTorchExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTorchExample {

    private static final byte[] EMPTY = CaptureScreen.frame(0, 0, 0);
    private static final byte[] DOCUMENT = CaptureScreen.frame(380, 250, 0);
    /** Under UV light only the document's printed middle glows. */
    private static final byte[] UV = CaptureScreen.frame(200, 130, 0);

    private CaptureScreen screen;

    /** The app's part: a FullAuth capture with the torch, the device's torch, and the completion callback. */
    private void start(BLEWrapper torch) {
        screen = new CaptureScreen("FullAuth", true);
        CaptureConfig.bleTorchEnabled = true;
        CaptureConfig.readerConfig.useTorch = true;
        ReaderCore.getInstance().bleDevice = torch;
        ReaderCore.getInstance().completion = (action, result, error) -> {
            StringBuilder text = new StringBuilder("[app] action " + action);
            if (result != null && result.position != null)
                text.append(": document at ").append(result.position.angle).append("°, ")
                        .append(result.position.area).append("% of the frame");
            if (result != null && result.getStringValue(1) != null)
                text.append(", format ").append(result.getStringValue(1));
            if (result != null && result.textResult != null)
                for (TextField field : result.textResult.fields)
                    if (field.fieldType == engine.RecognitionEngine.FIELD_IMAGE_LIGHTS) {
                        text.append("; images:");
                        for (TextValue image : field.values)
                            text.append(' ').append(light(image.source)).append(' ').append(image.value).append('%');
                    }
            if (action == 103)
                text.append("; elapsed ").append(result.elapsedTime).append(" ms");
            if (error != null)
                text.append(", error ").append(error);
            System.out.println(text);
        };
    }

    @After
    public void defaults() {
        CaptureConfig.bleTorchEnabled = false;
        CaptureConfig.readerConfig = new ReaderConfig();
        CaptureConfig.cameraId = -1;
        ReaderCore.getInstance().bleDevice = null;
    }

    private static String light(int code) {
        // Maps an image's source code to a light name; any code other than 128, 8 or 16 prints as
        // white.
        return code == 128 ? "UV" : code == 8 ? "IR left" : code == 16 ? "IR right" : "white";
    }

    @Test
    public void bleTorch() throws Exception {
        System.out.println("== a phone with a BLE torch");
        // A BLE torch with no chip behind it.
        start(new BLEWrapper(80, null));
        screen.open();
        screen.feed(EMPTY, EMPTY, EMPTY);
        // Three connection steps, each followed by a print, so the indicator and battery text show
        // the connection progressing.
        for (int i = 0; i < 3; i++) {
            pass(BLEWrapper.CONNECTION_STEP_MS);
            show();
        }
        step("a document that fills the frame", DOCUMENT);
        flash();
        System.out.println("[screen] finishing: " + screen.controller.get().isFinishing());
    }

    @Test
    public void chameleonTorch() throws Exception {
        System.out.println("== a device with a built-in torch and an IR camera (1)");
        start(null);
        // The allowed model list and the device's model are set to the same name before the screen
        // opens, so this run takes the built-in-torch path.
        DeviceUtils.chameleonModels = "CH-1";
        ShadowBuild.setModel("CH-1");
        // A second camera at index 1 with its sensor at 90°, selected through cameraId; after the
        // flash the screen reports which camera index it opened.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(1, info);
        CaptureConfig.cameraId = 1;
        CaptureActivity3 activity = screen.open();
        screen.feed(EMPTY, EMPTY, EMPTY);
        step("a document that fills the frame", DOCUMENT);
        flash();
        System.out.println("[screen] camera " + activity.cameraFragment.getCameraIndex() + " opened for the IR stage");
        screen.feed(EMPTY, EMPTY, EMPTY);
        pass(300);
        step("the document under IR left", CaptureScreen.irFrame());
        pass(100);
        step("the document under IR right", CaptureScreen.irFrame());
        System.out.println("[screen] finishing: " + activity.isFinishing());
    }

    /** The torch's flash, a step apart: two frames under UV, then one under white light. */
    private void flash() throws Exception {
        for (String light : new String[]{"UV", "UV", "white"}) {
            pass(BLEWrapper.FLASH_STEP_MS);
            // UV frames show only the smaller glowing middle, and the white frame shows the whole
            // document.
            step("the document under " + light + " light", light.equals("UV") ? UV : DOCUMENT);
        }
    }

    private static void pass(long ms) {
        // idleFor advances the looper's clock and runs the tasks that fall due; settle then runs
        // what those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CaptureScreen.settle();
    }

    private void step(String scene, byte[] frame) throws Exception {
        System.out.println("[camera] " + scene);
        screen.feed(frame);
        show();
    }

    private void show() {
        // The indicator's colour prints as six hex digits of RGB, with alpha masked off by
        // 0xFFFFFF; its background is cast to ColorDrawable, so it must be a plain colour whenever
        // the indicator is shown. Battery text prints only while visible.
        View indicator = screen.controller.get().findViewById(R.id.torchIndicator);
        System.out.println("[screen] status: " + screen.text(R.id.statusText) + " | torch indicator: "
                + (indicator.isShown() ? String.format("#%06X",
                ((ColorDrawable) indicator.getBackground()).getColor() & 0xFFFFFF) : "none") + " | "
                + (screen.controller.get().findViewById(R.id.batteryText).isShown() ? screen.text(R.id.batteryText)
                : "no battery shown"));
    }
}
