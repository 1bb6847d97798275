/*
 * Drives the capture screen through a UV/IR torch flash with Robolectric. prepare sets the
 * scenario, torch and device model for each case, the test opens the screen and feeds it frames,
 * and idle moves the main looper's clock forward between frames. Each test then checks the status
 * texts, the torch's state, and the recognition calls and results the screen recorded. connect and
 * flash reproduce the torch's timing in steps of BLEWrapper's constants, and lights turns the
 * first text field into "light:share" pairs for comparison. All settings live in static fields and
 * singletons, so prepare overwrites them for every case and defaults puts the shared ones back
 * after each test.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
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
import java.util.List;
import java.util.stream.Collectors;

import chameleon.ChameleonTorch;
import helpers.DeviceUtils;
import model.TextField;

/** The UV/IR torch capture: a BLE torch, a dedicated device's torch and IR camera, and the built-in torch. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTorchTest {

    /**
     * The tests feed EMPTY while the torch connects or the screen waits, and DOCUMENT when
     * recognition should start.
     */
    private static final byte[] EMPTY = CaptureScreen.frame(0, 0, 0);
    private static final byte[] DOCUMENT = CaptureScreen.frame(380, 250, 0);
    /** The document as the UV light shows it: only its brighter middle. */
    private static final byte[] UV = CaptureScreen.frame(200, 130, 0);

    /**
     * prepare replaces both of these on every call, so a loop over cases inside one test gets a
     * new screen and a new torch each round.
     */
    private CaptureScreen screen;
    private BLEWrapper torch;

    /** The app's part: the scenario, the torch settings, the device model and, for a BLE torch, the device. */
    private void prepare(String scenario, String model, boolean bleTorch) {
        screen = new CaptureScreen(scenario, true);
        CaptureConfig.bleTorchEnabled = true;
        CaptureConfig.readerConfig.useTorch = true;
        // These model lists choose the device path through ShadowBuild's model: "DR-1" matches the
        // dedicated list, "CH-1" the built-in torch list, and "phone" matches neither.
        DeviceUtils.dedicatedModels = "DR-1";
        DeviceUtils.chameleonModels = "CH-1";
        ShadowBuild.setModel(model);
        // The built-in torch keeps static state between tests, so it is switched off before every
        // case.
        ChameleonTorch.turnOff();
        // The 80 given here is the charge the first test expects as "Battery 80%". Without a BLE
        // torch, the reader core gets null.
        torch = bleTorch ? new BLEWrapper(80, null) : null;
        ReaderCore.getInstance().bleDevice = torch;
    }

    @After
    public void defaults() {
        // These settings are static. Without this reset, a BLE torch, a camera choice or
        // multi-page mode would carry over into the next test. The model lists and the built-in
        // torch are set by prepare instead.
        CaptureConfig.bleTorchEnabled = false;
        CaptureConfig.readerConfig = new ReaderConfig();
        CaptureConfig.cameraId = -1;
        CaptureConfig.cameraIndex = 0;
        CaptureConfig.captureMode = 0;
        ReaderCore.getInstance().bleDevice = null;
    }

    /** The configured (IR) camera 1 beside the back camera. */
    private static void irCamera(boolean opened) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        // Registers camera 1 with the shadow camera so it can be opened. opened decides whether
        // the screen starts on it (index 1) or on the back camera; in the second case the screen
        // must switch by itself, which the flash tests check with getCameraIndex.
        ShadowCamera.addCameraInfo(1, info);
        CaptureConfig.cameraId = 1;
        CaptureConfig.cameraIndex = opened ? 1 : 0;
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CaptureScreen.settle();
    }

    /** Frames while the torch connects: the screen skips them. */
    private void connect() throws Exception {
        screen.feed(EMPTY, EMPTY, EMPTY);
        // Three steps are enough from a freshly opened screen. The first test sees "Searching a
        // torch..." after one step and "Connecting to torch..." after two, and reaches the ready
        // state after this.
        idle(3 * BLEWrapper.CONNECTION_STEP_MS);
    }

    /** The torch's flash: a frame under each step's light, a step apart. */
    private void flash(byte[] uv, byte[] white) throws Exception {
        // The order matters: two UV frames, then the white one, each fed one FLASH_STEP_MS after
        // the last. Passing UV as the white frame, as the multi-page test does, changes the last
        // light's share from 59 to 16.
        for (byte[] frame : new byte[][]{uv, uv, white}) {
            idle(BLEWrapper.FLASH_STEP_MS);
            screen.feed(frame);
        }
    }

    /** The set's images as "light:share of the document". */
    private String lights() {
        // Only the first text field is read, and its values are joined in the order the screen
        // stored them.
        TextField field = screen.lastResults.textResult.fields.get(0);
        return field.values.stream().map(v -> v.source + ":" + v.value).collect(Collectors.joining(" "));
    }

    @Test
    public void aBleTorchIsFoundAndItsFlashFramesAreRecognisedTogether() throws Exception {
        prepare("FullAuth", "phone", true);
        CaptureActivity3 activity = screen.open();
        View indicator = activity.findViewById(R.id.torchIndicator);
        // The status after one connection step and then after two. The indicator stays white until
        // the torch is ready and turns green after connect.
        idle(BLEWrapper.CONNECTION_STEP_MS);
        assertEquals("Searching a torch...", screen.text(R.id.statusText));
        idle(BLEWrapper.CONNECTION_STEP_MS);
        assertEquals("Connecting to torch...", screen.text(R.id.statusText));
        assertEquals(Color.WHITE, ((ColorDrawable) indicator.getBackground()).getColor());
        connect();
        assertEquals("Place the document inside the frame", screen.text(R.id.statusText));
        assertEquals(Color.GREEN, ((ColorDrawable) indicator.getBackground()).getColor());
        assertTrue(activity.findViewById(R.id.batteryText).isShown());
        assertEquals("Battery 80%", screen.text(R.id.batteryText));

        // A document frame alone starts the calls "1" and "102". The flash then adds "0", the set
        // holds four images, and the screen finishes.
        screen.feed(DOCUMENT);
        assertEquals(List.of("1", "102"), screen.calls);
        flash(UV, DOCUMENT);
        assertEquals(List.of("1", "102", "0"), screen.calls);
        assertEquals("6:59 128:16 128:16 6:59", lights());
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
        assertTrue(activity.isFinishing());
    }

    /** Only a scenario that checks the document under the torch's light asks for the flash. */
    @Test
    public void otherScenariosEndWithoutAFlash() throws Exception {
        // Mrz does not check the document under the torch's light, so the first document frame
        // goes straight to "1" and then "0", and the torch never gets a command.
        prepare("Mrz", "phone", true);
        CaptureActivity3 activity = screen.open();
        connect();
        screen.feed(DOCUMENT);
        assertEquals(List.of("1", "0"), screen.calls);
        assertFalse(torch.isFlashing() || torch.isCommandWriting());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDedicatedDeviceAddsTheIrStageOnItsIrCamera() throws Exception {
        prepare("FullAuth", "DR-1", true);
        // The IR camera is configured but not opened, so after the flash the screen must switch to
        // index 1 by itself.
        irCamera(false);
        CaptureActivity3 activity = screen.open();
        connect();
        long start = System.currentTimeMillis();
        screen.feed(DOCUMENT);
        flash(UV, DOCUMENT);
        assertEquals(1, activity.cameraFragment.getCameraIndex());
        // The torch stays lit after the UV and white steps for the IR stage. It goes off only
        // after the further frames and 100 ms below.
        assertTrue(torch.isFlashing());
        screen.feed(EMPTY, EMPTY, EMPTY, DOCUMENT);
        idle(100);
        screen.feed(DOCUMENT);
        assertFalse(torch.isFlashing());
        // With the IR stage, the calls end at "103" instead of "0", and two images follow the four
        // from the flash.
        assertEquals(List.of("1", "102", "103"), screen.calls);
        assertEquals("6:59 128:16 128:16 6:59 8:59 16:59", lights());
        int elapsed = screen.lastResults.elapsedTime;
        // elapsedTime must be positive and no larger than the wall-clock time the whole test has
        // taken.
        assertTrue(elapsed > 0 && elapsed <= System.currentTimeMillis() - start);
    }

    @Test
    public void theBuiltInTorchFlashesAndItsIrFramesAreConverted() throws Exception {
        // CH-1 uses the built-in torch with no BLE device, so there is no connection stage and
        // frames are fed right after opening.
        prepare("FullAuth", "CH-1", false);
        irCamera(false);
        CaptureActivity3 activity = screen.open();
        screen.feed(EMPTY, EMPTY, EMPTY, DOCUMENT);
        // Four frames, the last one holding the document, set the built-in torch busy before the
        // flash.
        assertTrue(ChameleonTorch.busy);
        flash(UV, DOCUMENT);
        assertEquals(1, activity.cameraFragment.getCameraIndex());
        screen.feed(EMPTY, EMPTY, EMPTY);
        idle(300);
        // The IR stage here reads IR frames instead of document frames. The last two images get a
        // share of 56, where a document frame on the dedicated device gave 59.
        screen.feed(CaptureScreen.irFrame());
        idle(100);
        screen.feed(CaptureScreen.irFrame());
        assertFalse(ChameleonTorch.busy || ChameleonTorch.flashing);
        assertEquals(List.of("1", "102", "103"), screen.calls);
        assertEquals("6:59 128:16 128:16 6:59 8:56 16:56", lights());
    }

    @Test
    public void inMultiPageModeTheCaptureButtonFlashesWithTheBufferedFrameAsTheMainOne() throws Exception {
        prepare("FullAuth", "phone", true);
        // In multi-page mode a document frame starts nothing by itself (the call list stays
        // empty); the capture button starts the flash.
        CaptureConfig.captureMode = 2;
        CaptureActivity3 activity = screen.open();
        connect();
        screen.feed(DOCUMENT);
        assertTrue(screen.calls.isEmpty());
        activity.findViewById(ViewIds.captureButton).performClick();
        // The first frame after the click starts the flash. The buffered document frame becomes
        // the main image: its 59 shows as the first light and as the position's area, while the UV
        // frame fed in the white step gives 16.
        screen.feed(UV);
        assertTrue(torch.isFlashing());
        flash(UV, UV);
        assertEquals(List.of("0"), screen.calls);
        assertEquals("6:59 128:16 128:16 6:16", lights());
        assertEquals(2, screen.lastResults.status.getDetails().getPagesProcessed());
        assertEquals(59, screen.lastResults.position.area);
    }

    /** The screen ended with one text field holding the time measured since the start, at most. */
    private void assertMeasuredTime(CaptureActivity3 activity, long start) {
        // Checks the ending all test scenarios share: the screen finishing, "0" as the last call,
        // and a single text field.
        assertTrue(activity.isFinishing());
        assertEquals("0", screen.calls.get(screen.calls.size() - 1));
        assertEquals(1, screen.lastResults.textResult.fields.size());
        String text = screen.lastResults.getStringValue(25);
        assertTrue(text, text.matches("Time: \\d+ ms"));
        // Removes every non-digit, so "Time: 12 ms" parses as 12.
        long ms = Long.parseLong(text.replaceAll("\\D", ""));
        assertTrue(text, ms > 0 && ms <= System.currentTimeMillis() - start);
    }

    @Test
    public void theTestScenariosEndWithTheMeasuredTime() throws Exception {
        for (String scenario : new String[]{"Test", "Test2"}) {
            prepare(scenario, "phone", true);
            // The IR camera is already the opened one here, so no switch is needed, and one empty
            // frame after connecting ends these scenarios.
            irCamera(true);
            long start = System.currentTimeMillis();
            CaptureActivity3 activity = screen.open();
            connect();
            screen.feed(EMPTY);
            assertMeasuredTime(activity, start);
        }
        // Test3 runs on the built-in torch and, unlike the first two, goes through the whole flash
        // before it reports the time.
        prepare("Test3", "CH-1", false);
        irCamera(false);
        long start = System.currentTimeMillis();
        CaptureActivity3 activity = screen.open();
        screen.feed(EMPTY, EMPTY, EMPTY, DOCUMENT);
        flash(UV, DOCUMENT);
        screen.feed(EMPTY, EMPTY, EMPTY);
        idle(300);
        screen.feed(EMPTY);
        assertFalse(ChameleonTorch.busy || ChameleonTorch.flashing);
        assertMeasuredTime(activity, start);
    }

    @Test
    public void aTorchDisconnectOrLinkLossResetsTheFlashAndTheIndicator() throws Exception {
        // Runs once with a plain disconnect and once with a lost link. prepare gives each round a
        // new screen and a new torch.
        for (boolean linkLost : new boolean[]{false, true}) {
            prepare("FullAuth", "phone", true);
            CaptureActivity3 activity = screen.open();
            connect();
            screen.feed(DOCUMENT);
            idle(BLEWrapper.FLASH_STEP_MS);
            screen.feed(UV);
            // The torch drops partway through the flash, after its first UV frame.
            torch.drop(linkLost);
            CaptureScreen.settle();
            View indicator = activity.findViewById(R.id.torchIndicator);
            assertEquals(Color.WHITE, ((ColorDrawable) indicator.getBackground()).getColor());
            assertFalse(activity.findViewById(R.id.batteryText).isShown());
            // The remaining flash frames arrive without a torch, so the calls stay at "1" and
            // "102" and the screen does not end.
            flash(UV, DOCUMENT);
            assertEquals(List.of("1", "102"), screen.calls);
        }
    }
}
