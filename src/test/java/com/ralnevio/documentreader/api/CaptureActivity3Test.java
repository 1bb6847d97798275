/*
 * Robolectric tests of the capture screen, driven through a CaptureScreen that opens the activity,
 * feeds it frames, and exposes the calls the app heard, the texts shown and the last results or
 * error. They cover which camera preview opens, how the guidance text and the hand-off follow the
 * frames fed, and the ways the screen ends before the camera starts. The static settings in
 * CaptureConfig and UiCustomization are reset after every test.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

import core.Camera2Fragment;
import core.LegacyCameraFragment;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivity3Test {

    private final CaptureScreen screen = new CaptureScreen("FullAuth", true);

    @After
    public void defaults() {
        // These fields are static, so without the reset one test's value would carry over into the
        // tests that run after it.
        CaptureConfig.cameraApi = 1;
        UiCustomization.statusText = null;
        UiCustomization.statusTextColor = Color.WHITE;
        UiCustomization.frameColor = Color.WHITE;
    }

    private CaptureUiFragment overlay(CaptureActivity3 activity) {
        return (CaptureUiFragment) activity.getSupportFragmentManager().findFragmentById(ViewIds.uiContainer);
    }

    private void assertOpenWithOverlay(CaptureActivity3 activity) {
        assertTrue(activity.cameraFragment.isPreviewReady());
        // The preview's view must sit directly in cameraContainer and be visible.
        assertSame(activity.findViewById(ViewIds.cameraContainer), activity.cameraFragment.getView().getParent());
        assertTrue(activity.cameraFragment.getView().isShown());
        assertNotNull(overlay(activity).getFrameRect());
        assertTrue(activity.findViewById(ViewIds.closeButton).isShown());
        assertEquals("Place the document inside the frame", screen.text(R.id.statusText));
        // Opening the screen alone makes no call to the app.
        assertTrue(screen.calls.isEmpty());
    }

    @Test
    public void opensWithTheLegacyCameraPreviewAndTheOverlay() {
        CaptureActivity3 activity = screen.open();
        // cameraApi 1, which is restored after every test, selects the legacy camera fragment.
        assertTrue(activity.cameraFragment instanceof LegacyCameraFragment);
        assertOpenWithOverlay(activity);
    }

    @Test
    public void opensWithTheCamera2PreviewAndTheOverlay() throws Exception {
        CaptureConfig.cameraApi = 2;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Camera2 needs a registered camera, and the fragment must report back its sensor
        // orientation of 90.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
        CaptureActivity3 activity = screen.open();
        assertTrue(activity.cameraFragment instanceof Camera2Fragment);
        assertEquals(90, activity.cameraFragment.getSensorOrientation());
        assertOpenWithOverlay(activity);
    }

    @Test
    public void autoCaptureGuidesTheUserAndHandsAWellPlacedDocumentToTheApp() throws Exception {
        CaptureActivity3 activity = screen.open();
        // Three empty frames and then one more keep the default status and find no document.
        screen.feed(CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0));
        screen.feed(CaptureScreen.frame(0, 0, 0));
        assertEquals("Place the document inside the frame", screen.text(R.id.statusText));
        assertEquals(0, screen.lastResults.documentPositions.size());

        // At 160×100 the document's area is below 50 (see framesAreRecognisedOneAtATime), and the
        // hint is Move closer.
        screen.feed(CaptureScreen.frame(160, 100, 0));
        assertEquals("Document found", screen.text(R.id.statusText));
        assertEquals("Move closer", screen.text(R.id.resultText));

        screen.feed(CaptureScreen.frame(380, 240, -12)); // anticlockwise
        assertEquals("Straighten the document", screen.text(R.id.resultText));
        // The frame's -12 reads back as a position angle of 12, within 0.5.
        assertEquals(12.0, screen.lastResults.position.angle, 0.5);
        // The document is large enough but tilted: every call the app has heard is still "1", and
        // the screen stays open.
        assertTrue(screen.calls.stream().allMatch("1"::equals));
        assertFalse(activity.isFinishing());

        // The document is straight and large enough: the last call is "0", the first string value
        // is ID-1 and the activity finishes.
        screen.feed(CaptureScreen.frame(380, 250, 0));
        assertEquals("Hold still", screen.text(R.id.resultText));
        assertEquals("0", screen.calls.get(screen.calls.size() - 1));
        assertEquals("ID-1", screen.lastResults.getStringValue(1));
        assertTrue(screen.lastResults.position.area >= 50);
        assertTrue(activity.isFinishing());
    }

    /** A frame that arrives while one is recognised waits, and is recognised when the first is done. */
    @Test
    public void framesAreRecognisedOneAtATime() throws Exception {
        screen.open();
        screen.feed(CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0));
        List<Integer> areas = new ArrayList<>();
        // Set after the empty frames, so only the two frames fed next are recorded.
        ReaderCore.getInstance().completion = (action, results, error) -> areas.add(results.position.area);
        // Both frames come in one feed; the second waits for the first, so the areas arrive in
        // feed order, below 50 and then at least 50.
        screen.feed(CaptureScreen.frame(160, 100, 0), CaptureScreen.frame(380, 240, 15));
        assertEquals(2, areas.size());
        assertTrue(areas.get(0) < 50 && areas.get(1) >= 50);
        // The text shown is the second frame's, which is tilted by 15.
        assertEquals("Straighten the document", screen.text(R.id.resultText));
    }

    @Test
    public void aCameraWithoutPermissionOrNoCameraEndsWithError500() {
        for (boolean noCamera : new boolean[]{false, true}) {
            CaptureScreen denied = new CaptureScreen("FullAuth", noCamera);
            // Clears the shadow legacy camera info for the no-camera pass; both passes expect the
            // same call and message.
            if (noCamera)
                ShadowCamera.clearCameraInfo();
            CaptureActivity3 activity = denied.open();
            assertEquals(List.of("4 500"), denied.calls);
            assertEquals("No permission to use the camera", denied.lastError.message);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theAppsCameraStateInTheIntentEndsTheScreenBeforeTheCameraOpens() {
        String[][] cases = {{"PermissionGranted", "No permission to use the camera"},
                {"AnyCameraAvailable", "No camera is available"}};
        for (String[] c : cases) {
            CaptureScreen app = new CaptureScreen("FullAuth", true);
            // The screen is built by hand so the intent can carry the app's false flag.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity3.class)
                    .putExtra(c[0], false);
            // Only create runs, so the screen must already be finishing at that point, with no
            // camera fragment created.
            CaptureActivity3 activity = Robolectric.buildActivity(CaptureActivity3.class, intent).create().get();
            assertEquals(List.of("4 500"), app.calls);
            assertEquals(c[1], app.lastError.message);
            assertTrue(activity.isFinishing());
            assertNull(activity.cameraFragment);
        }
    }

    @Test
    public void anInvalidScenarioIsCancelled() {
        // The scenario is a single space.
        CaptureScreen app = new CaptureScreen(" ", true);
        CaptureActivity3 activity = Robolectric.buildActivity(CaptureActivity3.class).create().get();
        // The screen ends during create with "3 400" rather than the "4 500" of the camera cases.
        assertEquals(List.of("3 400"), app.calls);
        assertTrue(activity.isFinishing());
        assertNull(activity.cameraFragment);
    }

    /**
     * Native graphics mode, so drawing the window fills a real bitmap whose pixels can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAppsUiCustomizationIsWhatTheOverlayShows() throws Exception {
        UiCustomization.statusText = "Show your card";
        UiCustomization.statusTextColor = Color.GREEN;
        UiCustomization.frameColor = Color.MAGENTA;
        CaptureActivity3 activity = screen.open();
        TextView status = activity.findViewById(R.id.statusText);
        assertEquals("Show your card", status.getText().toString());
        assertEquals(Color.GREEN, status.getCurrentTextColor());
        Rect frame = overlay(activity).getFrameRect();
        View root = activity.getWindow().getDecorView();
        // Draws the whole window into a bitmap so the frame's colour can be sampled.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        int[] at = new int[2];
        activity.findViewById(ViewIds.uiContainer).getLocationInWindow(at);
        // The frame rect is relative to uiContainer, so the container's window offset is added;
        // the pixel on its left edge at mid-height must be MAGENTA.
        assertEquals(Color.MAGENTA, bitmap.getPixel(at[0] + frame.left, at[1] + frame.centerY()));

        screen.feed(CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0), CaptureScreen.frame(0, 0, 0));
        screen.feed(CaptureScreen.frame(160, 100, 0));
        // The custom status text stays in place even where the default text would change to
        // Document found.
        assertEquals("Show your card", status.getText().toString());
        assertEquals("Move closer", screen.text(R.id.resultText));
    }
}
