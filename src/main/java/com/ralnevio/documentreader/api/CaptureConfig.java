/*
 * Keeps the capture screen's settings in public static fields that the app may set at any time.
 * The screen calls the static getters when it needs a value, so a change is seen at the next read.
 * Some getters derive a value: manual cropping overrides the overlay mode, the timeout caps the
 * hint delays, and zoom and the selected camera are tested against their limits. The class holds
 * no per-screen state and cannot be instantiated.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;

import model.ReaderSettings;

/**
 * The capture screen's settings. The app (and the start and tests) set the static fields; the screen reads them
 * through the getters. The defaults: legacy camera, auto capture, on-device processing.
 */
public final class CaptureConfig {

    /** 0 follows the device; 1 portrait, 2 landscape only, 3 reverse portrait, 4 reverse landscape. */
    public static int orientation = 0;
    public static boolean videoRecordingEnabled = false;
    /** 2 uses android.hardware.camera2, anything else android.hardware.Camera. */
    public static int cameraApi = 1;
    public static boolean locateMode = false;
    /**
     * One shared instance: getReaderConfig returns this same object, so a change to its fields
     * reaches every later reader.
     */
    public static ReaderConfig readerConfig = new ReaderConfig();
    public static boolean serverProcessing = false;
    /** The camera to open. */
    public static int cameraIndex = 0;
    /** The special (IR) camera; -1 when there is none. */
    public static int cameraId = -1;
    /** "max" draws the frame as large as the preview, "document" in the document's shape, "none" none. */
    public static String overlayMode = "max";
    public static String defaultOverlayMode = "document";
    /** 0 auto capture, 1 the first press starts auto capture, 2 multi-page by button. */
    public static int captureMode = 0;
    public static boolean motionDetectionEnabled = true;
    /**
     * The requested camera size in pixels, width by height; the defaults ask for 640 by 480.
     */
    public static int cameraWidth = 640;
    public static int cameraHeight = 480;
    /**
     * getCameraModeFor and getDefaultCameraMode both return this same object whatever the camera
     * id, so a change to it applies to every camera.
     */
    public static CameraMode cameraMode = new CameraMode();
    public static boolean hintEnabled = true;
    /** Seconds before the help hint shows, and before it shows again once a document was found. */
    public static long hintDelay = 10;
    public static long hintRepeatDelay = 5;
    /** 0 collects pictures for the server, 1 sends the result's images to the server, 2 on-device only. */
    public static int processingMode = 2;
    public static boolean autoFocusPauseEnabled = true;
    /** An external (BLE) UV/IR torch is used. */
    public static boolean bleTorchEnabled = false;
    public static boolean captureButtonShown = false;
    public static boolean zoomEnabled = true;
    /** Pages to capture; 0 leaves it to the result. */
    public static int pageCount = 0;
    public static boolean restartAfterPageEnabled = false;
    public static boolean cameraSwitchButtonEnabled = true;
    public static boolean flashButtonEnabled = true;
    public static boolean overlayToggleEnabled = true;
    public static boolean debugInfoEnabled = false;

    private CaptureConfig() {
    }

    public static int getOrientation() {
        return orientation;
    }

    public static boolean isVideoRecordingEnabled() {
        return videoRecordingEnabled;
    }

    public static int getCameraApi() {
        return cameraApi;
    }

    public static boolean isLocateMode() {
        return locateMode;
    }

    public static ReaderConfig getReaderConfig() {
        return readerConfig;
    }

    public static boolean isServerProcessing() {
        return serverProcessing;
    }

    public static int getCameraIndex(Context context, ReaderSettings settings) {
        return cameraIndex;
    }

    public static int getConfiguredCameraId() {
        return cameraId;
    }

    /** No frame is drawn when the user crops the picture afterwards. */
    public static String getOverlayMode(ReaderSettings settings, boolean manualCrop, int cameraIndex,
                                        int configuredCameraId) {
        return manualCrop ? "none" : overlayMode;
    }

    public static int getCaptureMode(ReaderSettings settings) {
        return captureMode;
    }

    public static boolean isMotionDetectionEnabled() {
        return motionDetectionEnabled;
    }

    public static int getCameraWidth() {
        return cameraWidth;
    }

    public static int getCameraHeight() {
        return cameraHeight;
    }

    public static CameraMode getCameraModeFor(int cameraId) {
        return cameraMode;
    }

    public static CameraMode getDefaultCameraMode() {
        return cameraMode;
    }

    public static boolean isHintEnabled(boolean autoCapture, double timeout) {
        return hintEnabled;
    }

    /** Modes 1 and 2 capture by button; only mode 0 recognises the preview on its own. */
    public static boolean isManualCaptureMode(int captureMode) {
        return captureMode != 0;
    }

    public static boolean isSelectedCamera(int cameraIndex, int configuredCameraId) {
        // -1 means there is no special camera, so it never matches, even for an index of -1.
        return configuredCameraId != -1 && cameraIndex == configuredCameraId;
    }

    public static int getProcessingMode() {
        return processingMode;
    }

    public static String getDefaultOverlayMode(ReaderSettings settings, boolean manualCrop) {
        // Works like getOverlayMode but falls back to defaultOverlayMode, which is "document"
        // unless changed.
        return manualCrop ? "none" : defaultOverlayMode;
    }

    public static boolean isAutoFocusPauseEnabled() {
        return autoFocusPauseEnabled;
    }

    public static boolean isBleTorchEnabled() {
        return bleTorchEnabled;
    }

    public static boolean isCaptureButtonShown() {
        return captureButtonShown;
    }

    /** A timeout shorter than the delay shows the hint at the timeout. */
    public static long getHintDelay(double timeout) {
        // Example: a timeout of 4.2 rounds up to 5, and min(10, 5) gives 5. A timeout of 30 keeps
        // 10, and a zero or negative timeout counts as none and keeps hintDelay.
        return timeout > 0 ? Math.min(hintDelay, (long) Math.ceil(timeout)) : hintDelay;
    }

    public static long getHintRepeatDelay(double timeout) {
        // Capped the same way as getHintDelay: a timeout of 2.5 rounds up to 3, and min(5, 3)
        // gives 3.
        return timeout > 0 ? Math.min(hintRepeatDelay, (long) Math.ceil(timeout)) : hintRepeatDelay;
    }

    public static boolean isZoomAllowed(float maxZoom) {
        // A camera whose maxZoom is 1 or below cannot zoom, so zoom stays off even while
        // zoomEnabled is true.
        return zoomEnabled && maxZoom > 1f;
    }

    public static int getPageCount() {
        return pageCount;
    }

    public static boolean isRestartAfterPageEnabled() {
        return restartAfterPageEnabled;
    }

    public static boolean isCameraSwitchButtonEnabled() {
        return cameraSwitchButtonEnabled;
    }

    public static boolean isFlashButtonEnabled() {
        return flashButtonEnabled;
    }

    public static boolean isOverlayToggleEnabled() {
        return overlayToggleEnabled;
    }

    public static boolean isDebugInfoEnabled() {
        return debugInfoEnabled;
    }
}
