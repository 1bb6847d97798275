/*
 * Runs a camera2 preview for CameraFragment. openCamera picks a camera by its place in the id
 * list, reads its sensor orientation and YUV sizes, lets chooseSize set the preview size, and
 * opens it. startSession then feeds a repeating request into an ImageReader and, when valid, the
 * preview surface. Each image becomes an NV21 array, serves a pending picture request and goes to
 * deliverFrame. Capture results keep ISO, exposure and AE state and finish a pending focus, while
 * applySettings rebuilds the repeating request from the shared flags and zoom. All callbacks run
 * on the main handler.
 */
package core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera preview through android.hardware.camera2: a repeating request into an ImageReader, whose YUV images
 * become NV21 frames, and into the preview surface once it exists.
 */
public class Camera2Fragment extends CameraFragment {

    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * Kept after closeCamera, so the support and zoom queries still answer for the last camera;
     * null before the first open.
     */
    private CameraCharacteristics characteristics;
    /**
     * Surfaces of the current session; every request built by request() targets all of them.
     */
    private final List<Surface> targets = new ArrayList<>();
    /**
     * Latest values from capture results; null until the first result arrives.
     */
    private Integer iso;
    private Float exposureTime;
    private Integer aeState;
    /**
     * One-shot callbacks: each is cleared before it is called, so it runs at most once.
     */
    private FocusCallback focusCallback;
    private PictureCallback pictureCallback;

    @Override
    protected void openCamera(int index) {
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            // Missing permission or a bad index ends the open as failed before the camera is
            // touched.
            if (!hasCameraPermission() || index < 0 || index >= ids.length) {
                opened(false);
                return;
            }
            characteristics = manager.getCameraCharacteristics(ids[index]);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The sensor orientation defaults to 0 when it is not reported.
            sensorOrientation = orientation == null ? 0 : orientation;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] supported = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
            // Sizes go to chooseSize as {width, height} pairs; without a stream map the list is
            // empty.
            int[][] sizes = new int[supported == null ? 0 : supported.length][];
            for (int i = 0; i < sizes.length; i++)
                sizes[i] = new int[]{supported[i].getWidth(), supported[i].getHeight()};
            int[] size = chooseSize(sizes);
            previewWidth = size[0];
            previewHeight = size[1];
            // Callbacks run on main, the same handler that the session and the reader use.
            manager.openCamera(ids[index], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    device = camera;
                    startSession();
                }

                // Clears device so later code sees no open camera.
                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    device = null;
                }

                // An error after opening is reported as a failed open.
                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    device = null;
                    opened(false);
                }
            }, main);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            opened(false);
        }
    }

    private void startSession() {
        // Two buffers. acquireLatestImage drops older queued images, and closing each image right
        // after the copy frees its buffer for the next frame.
        reader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(r -> {
            Image image = r.acquireLatestImage();
            if (image == null)
                return;
            byte[] frame = toNv21(image);
            image.close();
            onFrame(frame);
        }, main);
        targets.clear();
        targets.add(reader.getSurface());
        // Until the preview surface is valid, frames go only to the reader.
        Surface surface = preview.getHolder().getSurface();
        if (surface != null && surface.isValid())
            targets.add(surface);
        try {
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    session = configured;
                    previewReady = true;
                    applySettings();
                    opened(true);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    // closeCamera releases the device and the reader opened so far.
                    closeCamera();
                    opened(false);
                }
            }, main);
        } catch (CameraAccessException | IllegalStateException e) {
            closeCamera();
            opened(false);
        }
    }

    private void onFrame(byte[] frame) {
        // Taking and clearing the callback first serves exactly one picture per request.
        PictureCallback picture = pictureCallback;
        pictureCallback = null;
        if (picture != null) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Compresses the same frame to JPEG at quality 95 and decodes it back to a Bitmap; the
            // frame is still delivered afterwards.
            new YuvImage(frame, ImageFormat.NV21, previewWidth, previewHeight, null)
                    .compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 95, jpeg);
            picture.onPicture(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()));
        }
        deliverFrame(frame);
    }

    /** The Y plane, then V and U interleaved, whatever the planes' strides. */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth(), height = image.getHeight();
        // The Y plane plus quarter-size V and U planes: 640×480 gives 307200 + 153600 = 460800
        // bytes.
        byte[] out = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, out, 0, 1);
        // YUV_420_888 planes are Y, U, V. After the Y plane, V goes to even places and U to odd
        // places, as NV21 orders them.
        copyPlane(planes[2], width / 2, height / 2, out, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, out, width * height + 1, 2);
        return out;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride(), pixelStride = plane.getPixelStride();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // Strides come from the plane: with a pixel stride of 2 and a row stride of 656,
                // chroma (3,1) is read at 662. Positions past the buffer's limit are skipped and
                // stay 0.
                int at = y * rowStride + x * pixelStride;
                if (at < buffer.limit())
                    out[offset + (y * width + x) * step] = buffer.get(at);
            }
    }

    private final CameraCaptureSession.CaptureCallback results = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
            iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            Long nanos = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            // Nanoseconds to seconds: 10000000 ns gives 0.01.
            exposureTime = nanos == null ? null : nanos / 1e9f;
            aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            FocusCallback pending = focusCallback;
            // Only a locked AF state, focused or not, ends a pending focus; focusing is cleared
            // before the callback runs.
            if (pending != null && afState != null && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                focusCallback = null;
                focusing = false;
                pending.onFocusResult(afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
            }
        }
    };

    private CaptureRequest.Builder request() throws CameraAccessException {
        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        for (Surface target : targets)
            builder.addTarget(target);
        // Continuous picture focus is used only when the mode asks for it and focus is neither
        // paused nor locked. Otherwise the mode is AUTO, which holds focus until a trigger.
        builder.set(CaptureRequest.CONTROL_AF_MODE, cameraMode.continuousFocus && !autoFocusPaused && !focusLocked
                ? CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE : CameraMetadata.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, exposureLocked);
        builder.set(CaptureRequest.FLASH_MODE, torchOn ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active != null && zoom > 1f) {
            // Digital zoom crops the active array around its centre: zoom 2 on 4000×3000 gives dx
            // 1000 and dy 750, a 2000×1500 region. Zoom 1 or less sets no crop.
            int dx = (int) (active.width() * (1 - 1 / zoom) / 2), dy = (int) (active.height() * (1 - 1 / zoom) / 2);
            builder.set(CaptureRequest.SCALER_CROP_REGION,
                    new Rect(active.left + dx, active.top + dy, active.right - dx, active.bottom - dy));
        }
        return builder;
    }

    @Override
    protected void applySettings() {
        // Does nothing until the session is configured; onConfigured calls it again at that point.
        if (session == null)
            return;
        try {
            // Each change replaces the whole repeating request; errors from a closed session are
            // dropped.
            session.setRepeatingRequest(request().build(), results, main);
        } catch (CameraAccessException | IllegalStateException ignored) {
        }
    }

    @Override
    protected void closeCamera() {
        if (session != null)
            session.close();
        if (device != null)
            device.close();
        if (reader != null)
            reader.close();
        // Nulling the fields makes applySettings and capturePicture treat the camera as closed.
        session = null;
        device = null;
        reader = null;
    }

    @Override
    public boolean isFocusSupported() {
        Float distance = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // A minimum focus distance of 0 marks a fixed-focus lens.
        return distance != null && distance > 0;
    }

    @Override
    public void focusOnPoint(Point point, FocusCallback callback) {
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (session == null || focusLocked || active == null || previewWidth == 0) {
            callback.onFocusResult(false);
            return;
        }
        // Preview pixels to active-array pixels: point (640,360) on a 1280×720 preview with a
        // 4000×3000 array gives (2000,1500), and the 200×200 region starts at (1900,1400).
        int x = point.x * active.width() / previewWidth, y = point.y * active.height() / previewHeight;
        MeteringRectangle area = new MeteringRectangle(Math.max(0, x - 100), Math.max(0, y - 100), 200, 200,
                MeteringRectangle.METERING_WEIGHT_MAX);
        try {
            CaptureRequest.Builder builder = request();
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{area});
            // A single capture triggers AF while the repeating request goes on; the results
            // callback then completes the focus.
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            focusing = true;
            focusCallback = callback;
            session.capture(builder.build(), results, main);
        } catch (CameraAccessException | IllegalStateException e) {
            focusing = false;
            focusCallback = null;
            callback.onFocusResult(false);
        }
    }

    @Override
    public float getMaxZoom() {
        Float max = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // With no reported maximum there is no zoom, so the maximum is 1.
        return max == null ? 1f : max;
    }

    @Override
    public void setZoom(float ratio) {
        // Clamps into 1..max: 0.5 gives 1, and 10 with a maximum of 4 gives 4.
        zoom = Math.max(1f, Math.min(getMaxZoom(), ratio));
        applySettings();
    }

    @Override
    public boolean isTorchSupported() {
        Boolean flash = characteristics == null ? null : characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // False whenever torchMode is set, whatever the flash reports.
        return !torchMode && flash != null && flash;
    }

    /** The still is the next preview frame. */
    @Override
    public void capturePicture(Runnable shutter, PictureCallback callback) {
        if (session == null) {
            callback.onPicture(null);
            return;
        }
        // The shutter runs at once. The callback waits for the next frame in onFrame, and a second
        // call before that frame replaces it.
        shutter.run();
        pictureCallback = callback;
    }

    @Override
    public boolean isExposureStable() {
        // False until a capture result reports AE as converged.
        return aeState != null && aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED;
    }

    @Override
    public Integer getIso() {
        return iso;
    }

    @Override
    public Float getExposureTime() {
        return exposureTime;
    }
}
