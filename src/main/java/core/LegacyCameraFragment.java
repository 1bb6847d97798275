/*
 * Drives a camera through the android.hardware.Camera API. openCamera opens the indexed camera,
 * picks the preview size with chooseSize, and sets NV21, the display orientation and the surface.
 * It then routes each preview frame to deliverFrame, starts the preview, applies the settings and
 * reports through opened; any exception closes the camera and reports failure. Every settings
 * change reads the current Camera.Parameters, edits them and writes them back, so parameters it
 * does not touch are kept.
 */
package core;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;

import java.util.Collections;
import java.util.List;

/**
 * The camera preview through android.hardware.Camera.
 */
public class LegacyCameraFragment extends CameraFragment {

    private Camera camera;

    @Override
    protected void openCamera(int index) {
        // Without the camera permission, or with an index outside the device's cameras, the open
        // fails before any hardware is touched.
        if (!hasCameraPermission() || index < 0 || index >= Camera.getNumberOfCameras()) {
            opened(false);
            return;
        }
        try {
            camera = Camera.open(index);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            sensorOrientation = info.orientation;
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
            // A null size list becomes an empty array, so chooseSize falls back to the requested
            // size.
            int[][] sizes = new int[supported == null ? 0 : supported.size()][];
            for (int i = 0; i < sizes.length; i++)
                sizes[i] = new int[]{supported.get(i).width, supported.get(i).height};
            int[] size = chooseSize(sizes);
            parameters.setPreviewSize(size[0], size[1]);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            previewWidth = size[0];
            previewHeight = size[1];
            camera.setDisplayOrientation(displayOrientation(info));
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback((data, c) -> deliverFrame(data));
            camera.startPreview();
            previewReady = true;
            applySettings();
        } catch (Exception e) {
            // Releases whatever part was opened, so a later open does not find the camera still
            // held.
            closeCamera();
            opened(false);
            return;
        }
        opened(true);
    }

    private int displayOrientation(Camera.CameraInfo info) {
        int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Screen rotation in degrees, combined with the sensor orientation. A back camera at 90 on
        // a screen at 0 gives 90. A front camera at 270 on a screen at 90 gives (360 - 0) % 360 =
        // 0, with the front formula undoing the mirrored preview.
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
    }

    @Override
    protected void closeCamera() {
        if (camera == null)
            return;
        // The callback is removed first so no frame reaches deliverFrame while the camera is
        // stopped and released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private static boolean supports(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    @Override
    protected void applySettings() {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is used only when the mode asks for it, it is neither paused nor
        // locked, and the camera supports it. Otherwise auto mode is used, which moves the lens
        // only on autoFocus.
        if (cameraMode.continuousFocus && !autoFocusPaused && !focusLocked
                && supports(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        else if (supports(focusModes, Camera.Parameters.FOCUS_MODE_AUTO))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        if (parameters.isAutoExposureLockSupported())
            parameters.setAutoExposureLock(exposureLocked);
        // Cameras without a torch flash mode keep their flash mode untouched.
        if (supports(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH))
            parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public boolean isFocusSupported() {
        return camera != null && supports(camera.getParameters().getSupportedFocusModes(),
                Camera.Parameters.FOCUS_MODE_AUTO);
    }

    @Override
    public void focusOnPoint(Point point, FocusCallback focusCallback) {
        // With no camera, or with focus locked, the callback hears false at once.
        if (camera == null || focusLocked) {
            focusCallback.onFocusResult(false);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0 && previewWidth > 0 && previewHeight > 0) {
            // Maps preview pixels to the driver's -1000 to 1000 range; with a 640-wide preview, x
            // 320 becomes 0, the centre. The area is a 200-unit square around that point, clipped
            // at the edges, at full weight.
            int x = point.x * 2000 / previewWidth - 1000;
            int y = point.y * 2000 / previewHeight - 1000;
            Rect area = new Rect(Math.max(-1000, x - 100), Math.max(-1000, y - 100), Math.min(1000, x + 100),
                    Math.min(1000, y + 100));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        }
        // Auto stays the focus mode until the next applySettings.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        // focusing stays true until the autoFocus callback clears it or opened resets it.
        focusing = true;
        camera.autoFocus((success, c) -> {
            focusing = false;
            focusCallback.onFocusResult(success);
        });
    }

    @Override
    public float getMaxZoom() {
        if (camera == null || !camera.getParameters().isZoomSupported())
            return 1f;
        List<Integer> ratios = camera.getParameters().getZoomRatios();
        // Ratios are in hundredths, so a last entry of 400 means 4x.
        return ratios == null || ratios.isEmpty() ? 1f : ratios.get(ratios.size() - 1) / 100f;
    }

    @Override
    public void setZoom(float ratio) {
        if (camera == null || !camera.getParameters().isZoomSupported())
            return;
        Camera.Parameters parameters = camera.getParameters();
        List<Integer> ratios = parameters.getZoomRatios();
        int index = 0;
        // Picks the largest zoom index whose ratio is at most the one asked for; with ratios 100,
        // 150, 200 and 1.7 requested, index 1 (1.5x) is set.
        while (ratios != null && index + 1 < ratios.size() && ratios.get(index + 1) <= ratio * 100)
            index++;
        parameters.setZoom(index);
        camera.setParameters(parameters);
        // the zoom asked for is kept (the camera shows the ratio at or below it), so a pinch's small steps add up
        zoom = Math.max(1f, Math.min(getMaxZoom(), ratio));
    }

    @Override
    public boolean isTorchSupported() {
        return camera != null && !torchMode
                && supports(camera.getParameters().getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void capturePicture(Runnable shutter, PictureCallback pictureCallback) {
        if (camera == null) {
            pictureCallback.onPicture(null);
            return;
        }
        // The Runnable is adapted to the shutter callback; no raw picture callback is asked for.
        camera.takePicture(shutter::run, null, (data, c) -> {
            // Taking a picture stops the preview, so the preview restarts before the JPEG bytes
            // are decoded.
            c.startPreview();
            pictureCallback.onPicture(data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
        });
    }

    /** The legacy API reports no exposure state: it counts as settled once frames flow and it is not locked. */
    @Override
    public boolean isExposureStable() {
        return frameReady && !exposureLocked;
    }
}
