/*
 * Hosts a camera preview on a SurfaceView and leaves the camera API to subclasses, which implement
 * openCamera, closeCamera and applySettings and report back through opened and deliverFrame. The
 * lifecycle drives it: onAttach picks the host as callback, onCreate reads the camera index,
 * onResume opens the camera and onPause closes it. previewReady is set by opened and cleared on
 * pause or switch. It gates frame delivery and decides whether the setters below push a change to
 * the camera at once; while it is false they only update the fields. Focus, torch and lock state
 * live in protected fields that applySettings reads.
 */
package core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.ralnevio.documentreader.api.CameraMode;

import java.nio.ByteBuffer;

/**
 * The camera preview of the capture screen. It opens the camera given by the "cameraID" argument while resumed,
 * shows its preview, and tells the host's {@link CameraCallback} (on the main thread) of every open and every preview
 * frame. Frames are NV21, {@link #getFrameWidth()} by {@link #getFrameHeight()}.
 */
public abstract class CameraFragment extends Fragment {

    public interface FocusCallback {
        void onFocusResult(boolean success);
    }

    public interface PictureCallback {
        void onPicture(Bitmap bitmap);
    }

    protected final Handler main = new Handler(Looper.getMainLooper());
    protected CameraCallback callback;
    protected SurfaceView preview;
    protected int cameraIndex;
    /**
     * The size chooseSize aims at; setCameraSize changes it without reopening, so a new size
     * counts only from the next open.
     */
    protected int requestedWidth = 640;
    protected int requestedHeight = 480;
    /**
     * Never null: setCameraMode replaces null with a default CameraMode.
     */
    protected CameraMode cameraMode = new CameraMode();
    protected int previewWidth;
    protected int previewHeight;
    protected int sensorOrientation;
    protected boolean previewReady;
    protected boolean frameReady;
    protected boolean focusing;
    protected boolean torchOn;
    protected boolean autoFocusPaused;
    protected boolean exposureLocked;
    protected boolean focusLocked;
    /** An external torch lights the document; the camera's own torch stays off. */
    protected boolean torchMode;
    protected float zoom = 1f;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Null when the host does not implement CameraCallback; every call below checks it, so
        // events are then dropped.
        callback = context instanceof CameraCallback ? (CameraCallback) context : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without the key, camera index 0 is used.
        cameraIndex = getArguments() != null ? getArguments().getInt("cameraID", 0) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        preview = new SurfaceView(inflater.getContext());
        layout.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera(cameraIndex);
    }

    @Override
    public void onPause() {
        // The camera closes before the fragment finishes pausing, and previewReady is cleared so
        // deliverFrame drops any frame still arriving.
        closeCamera();
        previewReady = false;
        super.onPause();
    }

    /** Opens the camera with this index (of the camera list); ends with {@link #opened(boolean)}. */
    protected abstract void openCamera(int index);

    protected abstract void closeCamera();

    /** Applies focus mode, exposure lock and torch to the open camera. */
    protected abstract void applySettings();

    protected boolean hasCameraPermission() {
        return requireContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    protected void opened(boolean success) {
        // Each open starts from no frame and no focus run, so the previous camera's state does not
        // carry over.
        previewReady = success;
        frameReady = false;
        focusing = false;
        if (callback != null)
            callback.onCameraSwitched(success);
    }

    protected void deliverFrame(byte[] frame) {
        // Frames before a successful open, or after a pause or switch, never reach the callback
        // and leave frameReady untouched.
        if (!previewReady)
            return;
        frameReady = true;
        if (callback != null)
            callback.onFrame(frame);
    }

    /** The two sides of the preview size chosen: the supported one nearest the requested size. */
    protected int[] chooseSize(int[][] sizes) {
        // If sizes is empty, the requested size itself is returned.
        int[] best = {requestedWidth, requestedHeight};
        long bestDistance = Long.MAX_VALUE;
        for (int[] size : sizes) {
            // Distance is the area difference plus the width difference, computed in long to avoid
            // int overflow. For 640 by 480 requested, 720 by 480 scores 38400 + 80 = 38480 and
            // beats 640 by 360 at 76800 + 0; the width term puts 640 by 480 ahead of 480 by 640,
            // which has the same area.
            long distance = Math.abs((long) size[0] * size[1] - (long) requestedWidth * requestedHeight)
                    + Math.abs(size[0] - requestedWidth);
            // Strict less-than keeps the first of equally near sizes.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = size;
            }
        }
        return best;
    }

    public void switchCamera(int index) {
        // The new camera starts unzoomed with the torch off, while locks, autofocus pause and mode
        // are kept. When the fragment is not resumed only the index changes, and onResume opens
        // that camera later.
        closeCamera();
        previewReady = false;
        cameraIndex = index;
        zoom = 1f;
        torchOn = false;
        if (isResumed())
            openCamera(index);
    }

    public int getCameraIndex() {
        return cameraIndex;
    }

    public void setCameraSize(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
    }

    public void setCameraMode(CameraMode mode) {
        cameraMode = mode != null ? mode : new CameraMode();
        if (previewReady)
            applySettings();
    }

    public abstract boolean isFocusSupported();

    /** Focuses on a point in the sensor's coordinates; the callback hears the outcome on the main thread. */
    public abstract void focusOnPoint(Point point, FocusCallback focusCallback);

    public abstract float getMaxZoom();

    public abstract void setZoom(float zoom);

    public float getZoom() {
        return zoom;
    }

    public abstract boolean isTorchSupported();

    public void setTorch(boolean on) {
        // A torch request is dropped when isTorchSupported is false at this moment, so torchOn is
        // only set for a torch reported as available.
        torchOn = on && isTorchSupported();
        if (previewReady)
            applySettings();
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void setTorchModeEnabled(boolean enabled) {
        // Only stored; no settings are reapplied here.
        torchMode = enabled;
    }

    /** Locks the exposure and the focus where they are (true), or lets the camera adjust them again. */
    public void setSettingsLocked(boolean exposure, boolean focus) {
        exposureLocked = exposure;
        focusLocked = focus;
        if (previewReady)
            applySettings();
    }

    public void restoreSettings() {
        // Turns the torch off and unlocks exposure and focus, applying both at once through
        // setSettingsLocked; autoFocusPaused is left as it is.
        torchOn = false;
        setSettingsLocked(false, false);
    }

    /** While paused the focus stays where it is. */
    public void setAutoFocusPaused(boolean paused) {
        // An unchanged value returns early, so repeated calls do not rewrite the camera settings.
        if (autoFocusPaused == paused)
            return;
        autoFocusPaused = paused;
        if (previewReady)
            applySettings();
    }

    /** Takes a still picture: the shutter runs first, then the picture (null when it failed) on the main thread. */
    public abstract void capturePicture(Runnable shutter, PictureCallback pictureCallback);

    public boolean isFocusing() {
        return focusing;
    }

    public abstract boolean isExposureStable();

    public boolean isPreviewReady() {
        return previewReady;
    }

    /** A frame arrived since the camera opened. */
    public boolean isFrameReady() {
        return frameReady;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /** The long side of the preview over the short one. */
    public float getPreviewRatio() {
        // Zero while the height is still zero, as before an open; 640 by 480 gives 1.333 whichever
        // way round.
        return previewHeight == 0 ? 0f
                : (float) Math.max(previewWidth, previewHeight) / Math.min(previewWidth, previewHeight);
    }

    /** Frames are NV21 bytes, not encoded pictures. */
    public boolean isBitmapMode() {
        return false;
    }

    /**
     * Images and frames both use the preview size here.
     */
    public int getImageWidth() {
        return previewWidth;
    }

    public int getImageHeight() {
        return previewHeight;
    }

    public int getFrameWidth() {
        return previewWidth;
    }

    public int getFrameHeight() {
        return previewHeight;
    }

    public int getFrameFormat() {
        return ImageFormat.NV21;
    }

    public ByteBuffer wrapBuffer(byte[] bytes) {
        // The buffer shares the array rather than copying it, so changes show through both.
        return ByteBuffer.wrap(bytes);
    }

    /** The sensor's sensitivity of the last frame, when the camera reports it. */
    public Integer getIso() {
        // Null here; only an override can report a value.
        return null;
    }

    /** The exposure time of the last frame in seconds, when the camera reports it. */
    public Float getExposureTime() {
        return null;
    }
}
