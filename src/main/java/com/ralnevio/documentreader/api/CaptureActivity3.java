package com.ralnevio.documentreader.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.internal.utils.ImageFeatureDetector;
import com.ralnevio.documentreader.api.internal.utils.ImageParamsFactory;
import com.ralnevio.documentreader.api.internal.utils.ImageUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import bluetooth.TorchEventAdapter;

import callbacks.CompletionCallback;
import callbacks.VideoCallback;

import chameleon.ChameleonTorch;

import core.Camera2Fragment;
import core.CameraCallback;
import core.CameraFragment;
import core.Colors;
import core.Dimens;
import core.LegacyCameraFragment;

import errors.ReaderError;

import helpers.DeviceUtils;
import helpers.Logger;
import helpers.ZoomUtils;

import model.DocumentPosition;
import model.ReaderSettings;
import model.RecognitionResults;
import model.TextField;
import model.TextResult;
import model.TextValue;

import online.OnlineProcessor;

import params.DetectedFeature;
import params.ImageParams;
import params.ProcessRequest;
import params.RequestBuilder;

import processing.ResultImages;
import processing.ScenarioValidator;

import rotation.RotationUtils;

import settings.SettingsParser;

import torch.TorchEventListener;

import video.FrameVideoRecorder;

/**
 * Acts as the camera callback (frames, switches, touches), the listener for the UI fragment's
 * buttons and animations, the sensor listener for orientation and motion, and the completion
 * callback that ReaderCore calls with recognition outcomes.
 */
public class CaptureActivity3 extends BaseReaderActivity implements CameraCallback, CaptureUiFragment.Listener, SensorEventListener, CompletionCallback {

    /**
     * Coarse orientation code 0, 1 or 2, produced by handleOrientation or forced in onResume. It
     * selects the tap mapping, the crop axes, the frame rotation and the UI fragment arguments.
     */
    private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * State of the capture flow. It starts at 1 and is overwritten by every action passed to
     * onFrameProcessingCompleted. Values read here are 0 and 6 (finished), 1, 4 (error), 5, 102
     * (flash collection) and 103 (IR collection).
     */
    private int processState = 1;
    /**
     * Raw degree value that was last accepted by handleOrientation, compared against each new
     * reading for the 15-degree threshold.
     */
    private int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Index into result.documentPositions for the page being captured. It advances by one each
     * time onCaptureCompleted moves on to a new page.
     */
    private int documentIndex = 0;
    /**
     * Timestamp and axis values of the last linear acceleration sample that
     * handleLinearAcceleration used, so it can compute speed from the change between samples.
     */
    private long lastAccelTime = 0L;
    private float lastAccelX, lastAccelY, lastAccelZ;
    /**
     * Holds the buffered and collected frames and the readiness flags. The camera thread, the BLE
     * callbacks and the recognition callbacks all read and write it.
     */
    private final FrameState frameState = new FrameState();
    /**
     * Visibility that the status text (front) and the result status text (back) get each time
     * showMessageWithDelay shows one of them. updateSettings sets both.
     */
    private int frontHintVisibility, backHintVisibility;
    /**
     * While set, showMessageWithDelay ignores new text for that label. updateSettings sets it
     * after writing a customized text, so that text stays in place.
     */
    private boolean frontHintBlocked, backHintBlocked;

    /**
     * Becomes true once the help overlay has been shown, so startCapture shows it only once.
     */
    private boolean overlayShown;
    /**
     * Set when a new page should restart the UI fragment's animation. startCapture then restarts
     * it on every later start.
     */
    private boolean restartRequired;
    private boolean hintShown;
    /**
     * Set by the first successful onCameraSwitched. handleOrientation only recreates the recorder
     * after this, and startCapture only passes camera geometry to the UI fragment after this.
     */
    private boolean cameraSwitched;
    /**
     * True while the flip animation asks the user to turn the document over. It suppresses the
     * "hold still" hint.
     */
    private boolean docFlipPending;

    /**
     * Encoded pages for server processing, added on worker threads under frameLockObject and sent
     * once CaptureConfig.getPageCount() is reached.
     */
    protected ArrayList collectedImages;
    /**
     * While true, onFrame drops frames. It is set during page animations and cleared by
     * clearAnimationPause or onAnimationStateChanged.
     */
    private boolean animationPaused;
    private boolean morePagesPending;
    /**
     * Set from linear acceleration speed. When frame checks are enabled, onFrame skips frames
     * while this is true.
     */
    private boolean deviceMoving;
    /**
     * When true, onFrame waits out autofocus, but only while frameState.checksEnabled is set.
     */
    private boolean autoFocusEnabled;
    /**
     * Gate for server replies. onCoreResult drops results that arrive after the close button has
     * cleared it.
     */
    private boolean resultPending;

    private RelativeLayout containerLayout;
    private RelativeLayout cameraLayout;
    private View backgroundView;
    private CaptureUiFragment uiFragment;

    private GestureDetector gestureDetector;
    /**
     * True from startFlashing until the torch reports onStopFlashingWithDelay. It stops a second
     * flash request from a BLE torch.
     */
    private boolean flashing;
    /**
     * True between startCapture and stopFrameProcessing or onDestroy. createFrame,
     * showMessageWithDelay and recognizeBitmap do nothing while it is false.
     */
    private boolean isRunning;
    /**
     * Start time of the last flash sequence. The "Time: ... ms" test results and fullAuthTimeMs
     * are measured from it.
     */
    private long flashStartTime = System.currentTimeMillis();
    /**
     * Tracks whether this class last locked the camera settings for flashing, so a disconnect can
     * unlock them.
     */
    private boolean flashOn = false;

    /**
     * Static, so every instance of this activity shares one monitor for processState,
     * frameState.lastFrame and the motion and animation flags.
     */
    private static final Object lock = new Object();
    /**
     * Guards collectedImages while pages are added or sent from worker threads.
     */
    private final Object frameLockObject = new Object();

    /**
     * Single-thread scheduler created per taken picture. It retries startBitmapRecognition until
     * recognition is free.
     */
    private ScheduledExecutorService frameExecutor;
    private ReaderSettings readerSettings;
    /**
     * Created only in onCreate when server processing is configured. sendImagesToCore depends on
     * it.
     */
    private OnlineProcessor dataProcessor;
    /**
     * Capture mode from the settings. 0 permits video recording and core release, 1 turns into 0
     * on the first capture press, and 2 with input ready selects multi-page mode.
     */
    private int captureMode;
    private ScaleGestureDetector scaleDetector;
    /**
     * Current overlay frame mode. "max" toggles with the configured default, and "none" disables
     * cropping and the toggle button.
     */
    private String overlayMode;
    private boolean isDestroyed = false;
    private long startTimeMillis = System.currentTimeMillis();
    /**
     * Milliseconds from flashStartTime to the second IR frame. It is copied into
     * result.elapsedTime when state 103 completes.
     */
    private long fullAuthTimeMs = 0L;
    private int cameraCount;
    /**
     * Configured camera id compared by isSelectedCamera. startCameraFragment opens this id for the
     * IR phase.
     */
    private int cameraId = -1;
    /**
     * Scenario saved before Locate mode replaces it. It is restored on finish and after a Locate
     * pass.
     */
    private String pendingScenario;
    /**
     * Result of the last finished page in a multi-page run. It is published as ReaderCore results
     * when the user processes or closes early.
     */
    private RecognitionResults lastResult;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    /**
     * Makes the next handleOrientation call act even if the coarse orientation has not changed.
     * onResume sets it when orientation setting 2 applies.
     */
    private boolean orientationReset;
    /**
     * Set by startCameraFragment so that the following onCameraSwitched keeps the current video
     * recorder.
     */
    private boolean cameraSwitching;

    private Sensor linearAccelSensor;
    private Sensor lightSensor;
    private OrientationEventListener orientationListener;
    /**
     * Created lazily by convertFrameBuffer, reset on pause and failed switches, released in
     * onDestroy.
     */
    private ImageFeatureDetector featureDetector;

    /**
     * Gesture handler. A confirmed single tap focuses at that point. A double tap keeps the
     * default behaviour, so it neither focuses nor zooms.
     */
    private final GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            focusAt(e.getX(), e.getY());
            return super.onSingleTapConfirmed(e);
        }
    };

    /**
     * Maps a tap in view coordinates to a point for the camera and starts focusing there. With
     * orientation 1 the tap is mirrored against the frame rect: a right of 1080, a bottom of 1920
     * and a tap at (100, 200) give (980, 1720). Orientation 2 offsets the tap by the rect's left
     * and top. Orientation 0 also goes through DeviceUtils.transformPoint with the sensor
     * orientation and the preview height and width.
     */
    private void focusAt(float eventX, float eventY) {

        if (!cameraFragment.isFocusSupported())
            return;

        Rect uiRect = uiFragment.getFrameRect();
        // Without a measured frame rect there is no origin to map from, so the tap is dropped.
        if (uiRect == null) return;

        int tapX, tapY;
        if (orientation == 1) {
            tapX = uiRect.right - (int) eventX;
            tapY = uiRect.bottom - (int) eventY;
        } else {
            tapX = uiRect.left + (int) eventX;
            tapY = uiRect.top + (int) eventY;
        }

        Point tapPoint = new Point((int) eventX, (int) eventY);
        if (orientation == 2 || orientation == 1) {
            tapPoint = new Point(tapX, tapY);
        } else if (orientation == 0) {
            tapPoint = DeviceUtils.transformPoint(
                    new Point(tapX, tapY),
                    cameraFragment.getSensorOrientation(),
                    cameraFragment.getPreviewHeight(),
                    cameraFragment.getPreviewWidth());
        }

        // The yellow indicator marks that focusing is under way. The focus callback redraws it in
        // the success or failure color through setOverlayColor.
        uiFragment.drawFocusIndicator(Color.YELLOW, (int) getResources().getDimension(Dimens.focusFrameStroke), false);

        cameraFragment.focusOnPoint(tapPoint, result -> {
            setOverlayColor(result);
        });
    }

    /**
     * Pinch handler. Each scale step turns the gesture's scale factor into an absolute zoom
     * through ZoomUtils and shows the result as debug text.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            cameraFragment.setZoom(
                    ZoomUtils.calculateZoom(cameraFragment, detector.getScaleFactor())
            );
            showTemporaryHint("Zoom: " + cameraFragment.getZoom() + "x");
            return true;
        }
    };

    /**
     * Turns a degree reading into the coarse code. Readings from 46 to 135 give 1. Readings from
     * 226 to 315, and from -134 to -46, give 2. All others give 0. So 90 gives 1, 270 gives 2, -90
     * gives 2, and 0 or 180 give 0. Readings come from the OrientationEventListener and from
     * handleAccelerometer (0, 90 or -90).
     */
    private void handleOrientation(int degrees) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN)
            return;

        // The first valid reading becomes the baseline, so the threshold check below passes at
        // once for it.
        boolean isFirstRun = lastOrientation == OrientationEventListener.ORIENTATION_UNKNOWN;

        if (isFirstRun)
            lastOrientation = degrees;

        int newOrientation = 1;

        if (degrees <= 45 || degrees > 135) {
            if (degrees > 225 && degrees <= 315 || (degrees < -45 && degrees > -135))
                newOrientation = 2;
            else
                newOrientation = 0;
        }

        // When either orientation setting is 2, code 0 is never adopted and the current
        // orientation is kept.
        if ((CaptureConfig.getOrientation() == 2 || readerSettings.orientation == 2)
                && newOrientation == 0)
            newOrientation = orientation;

        boolean orientationChanged = orientation != newOrientation || orientationReset;

        if (!orientationChanged)
            return;

        // The reset flag is used up here, even if the 15-degree check below then rejects the
        // reading.
        orientationReset = false;

        final int threshold = 15;
        // The change is applied only when the reading moves more than 15 degrees from the last
        // accepted one. For example, last 40 (code 0) and now 50 (code 1) differ by 10, so
        // orientation stays 0.
        if (Math.abs(lastOrientation - degrees) > threshold || isFirstRun) {

            orientation = newOrientation;

            // The first accepted orientation also becomes the recording orientation, which
            // startRecorder waits for.
            if (recordingOrientation == -1)
                recordingOrientation = newOrientation;

            // After a camera switch, a recorder that is not ready is rebuilt now that the
            // orientation is known.
            if (!recorderReady && cameraSwitched) {
                resetRecorder();
                recorderReady = CaptureConfig.isVideoRecordingEnabled();
            }
            // stopFrameProcessing is posted to the handler. It stops frame use and rebuilds the UI
            // fragment with the new orientation's geometry.
            handler.post(CaptureActivity3.this::stopFrameProcessing);

            lastOrientation = degrees;

            // The buffered frame was cropped and rotated for the old orientation, so it is
            // discarded. restartRecording then starts the recording again with the new
            // orientation.
            frameState.lastFrame = null;
            restartRecording();

            // On a real change (not the first reading), the core is released on a new
            // single-thread executor. This happens only in capture mode 0 and when the process
            // config does not keep it loaded.
            if (!isFirstRun && !ReaderCore.getInstance().getProcessConfig().isKeepLoaded()) {
                if (captureMode != 0)
                    return;

                Executors.newSingleThreadExecutor().execute(CaptureActivity3::releaseCoreResources);
            }
        }
    }

    /**
     * Picks the camera implementation. An API setting of 2 selects Camera2Fragment, and any other
     * value selects LegacyCameraFragment.
     */
    private CameraFragment createCameraFragment() {
        return CaptureConfig.getCameraApi() == 2
                ? new Camera2Fragment()
                : new LegacyCameraFragment();
    }

    /**
     * Builds the screen once base setup succeeded: it parses the settings, finds views and
     * sensors, and creates or reuses the camera fragment. The UI fragment is not created here. It
     * comes from stopFrameProcessing, which onResume or handleOrientation triggers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (initFailed)
            return;

        // In Locate mode the caller's scenario is set aside and "Locate" runs first.
        // onFrameProcessingCompleted and finishWithResult put the saved scenario back.
        if (CaptureConfig.isLocateMode()) {
            pendingScenario = ReaderCore.getInstance().getParams().getScenario();
            ReaderCore.getInstance().getParams().setScenario("Locate");
        }

        long start = System.currentTimeMillis();
        readerSettings = SettingsParser.parse(CaptureConfig.getReaderConfig());

        if (CaptureConfig.isServerProcessing()) {
            dataProcessor = new OnlineProcessor.Builder(CaptureConfig.getReaderConfig()).build();
        }

        setContentView(Layouts.captureActivity);
        containerLayout = findViewById(ViewIds.uiContainer);
        cameraLayout = findViewById(ViewIds.cameraContainer);
        backgroundView = findViewById(ViewIds.background);

        // Layout changes are forwarded so the overlay frame can be redrawn when the container's
        // bottom edge moves.
        containerLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });

        // Two camera ids are in play. cameraIndex is the camera to open. cameraId is the
        // configured camera that isSelectedCamera compares against.
        int cameraIndex = CaptureConfig.getCameraIndex(this, readerSettings);
        cameraId = CaptureConfig.getConfiguredCameraId();

        overlayMode = CaptureConfig.getOverlayMode(readerSettings,
                ReaderCore.getInstance().getParams().isManualCropEnabled(), cameraIndex,
                cameraId);
        captureMode = CaptureConfig.getCaptureMode(readerSettings);

        // The light and accelerometer sensors are looked up when a SensorManager exists. Linear
        // acceleration is looked up only when motion detection is enabled, so deviceMoving stays
        // false otherwise. Registration happens in onResume and onCameraSwitched.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

            accelerometerSensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER);

            if (CaptureConfig.isMotionDetectionEnabled()) {
                linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            }
        }

        // Created here but enabled only in onResume, and only when an accelerometer exists and
        // orientation can be detected.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                handleOrientation(orientation);
            }
        };

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager may still hold the camera fragment under its
        // tag. It is reused then, and only a new fragment gets the camera index argument and
        // applyCameraSettings.
        cameraFragment = (CameraFragment) fm.findFragmentByTag("cameraFragmentTag");
        cameraCount = Camera.getNumberOfCameras();

        if (cameraFragment == null) {
            cameraFragment = createCameraFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("cameraID", cameraIndex);
            cameraFragment.setArguments(bundle);

            fm.beginTransaction()
                    .add(ViewIds.cameraContainer, cameraFragment, "cameraFragmentTag")
                    .commit();

            applyCameraSettings();
        }

        // Size and mode are set on both new and reused fragments. The mode follows the camera
        // index chosen above.
        cameraFragment.setCameraSize(CaptureConfig.getCameraWidth(), CaptureConfig.getCameraHeight());
        cameraFragment.setCameraMode(CaptureConfig.getCameraModeFor(cameraIndex));

        gestureDetector = new GestureDetector(this, tapListener);
        scaleDetector = new ScaleGestureDetector(this, scaleListener);

        Logger.log("OnCreate finished, ms: " + (System.currentTimeMillis() - start));
    }

    /**
     * Hides the result status label. showMessageWithDelay schedules it when a back message has a
     * delay.
     */
    private final Runnable hideHintRunnable = new Runnable() {
        @Override
        public void run() {
            uiFragment.setStatusVisibility(false, View.INVISIBLE);
        }
    };

    /**
     * Torch callbacks drive the flash sequence. onStartFlashing clears the three readiness flags.
     * onStartFlashingWithDelay marks the first UV frame as due. onStopBeforeFinishFlashing locks
     * settings and marks the second UV frame. onStopFlashingWithDelay marks the white frame and
     * ends flashing. processCoupleImages reads these flags on the next frames. UI changes are
     * posted to handler.
     */
    private final TorchEventListener bleListener = new TorchEventAdapter() {

        // Battery updates that arrive while capture is not running are dropped.
        private void showBattery(int battery) {
            if (!isRunning)
                return;

            uiFragment.setBatteryLevel(battery);
        }

        @Override
        public void onBatteryValueReceived(int batteryValue) {
            Logger.log("onCharacteristicNotified battery level: " + batteryValue);

            // A value of -1 is never shown.
            if (batteryValue != -1)
                handler.post(() -> showBattery(batteryValue));
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            Logger.log("BLE has connected");

            showBleMessage(ReaderCore.getInstance().getLocalizedString(
                    CaptureActivity3.this,
                    localization,
                    ResourceIds.hintPlaceDocument));

            handler.post(() -> refreshDeviceState());

            showBleMessage(
                    ReaderCore.getInstance().getLocalizedString(
                            CaptureActivity3.this,
                            localization,
                            ResourceIds.hintPlaceDocument));
        }

        // Runs on the handler once a device connects. It closes the BLE dialog, shows the torch
        // indicator in green and pushes the current battery level through onBatteryValueReceived,
        // except on dedicated devices.
        private void refreshDeviceState() {
            if (bleDialog != null && bleDialog.isVisible())
                bleDialog.dismiss();

            if (isRunning) {
                uiFragment.setTorchIndicatorColor(Color.GREEN);
            }

            if (bleWrapper != null && !DeviceUtils.isDedicatedDevice()) {
                CaptureActivity3.this.bleListener.onBatteryValueReceived(
                        bleWrapper.getBatteryValue());
            }
        }

        // Clears all three readiness flags, so a sequence cut off by the disconnect cannot finish.
        // Settings locked for flashing are unlocked.
        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            Logger.log("BLE has disconnected");
            onBleStopped();
            frameState.firstUvReady = false;
            frameState.secondUvReady = false;
            frameState.whiteReady = false;

            if (flashOn) {
                cameraFragment.setSettingsLocked(false, false);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRunning) {
                        uiFragment.setTorchIndicatorColor(Color.WHITE);
                        uiFragment.setBatteryVisible(false);
                    }
                }
            });
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            Logger.log("onDeviceConnecting");
            showBleMessage("Connecting to torch...");
        }

        @Override
        public void onDeviceSearching() {
            Logger.log("onDeviceSearching");
            showBleMessage("Searching a torch...");
        }

        // When searching ends without a connection, the normal placement hint comes back and the
        // BLE session is stopped.
        @Override
        public void onDeviceStopSearching() {
            Logger.log("onDeviceStopSearching");

            if (!bleWrapper.isConnected()) {
                showBleMessage(ReaderCore.getInstance().getLocalizedString(
                        CaptureActivity3.this,
                        localization,
                        ResourceIds.hintPlaceDocument));

                onBleStopped();
            }
        }

        @Override
        public void onStartFlashingWithDelay() {
            frameState.firstUvReady = true;
        }

        @Override
        public void onDeviceReady() {
            Logger.log("BLE is ready");
        }

        @Override
        public void onStartFlashing() {
            frameState.firstUvReady = false;
            frameState.secondUvReady = false;
            frameState.whiteReady = false;
        }

        @Override
        public void onError(BluetoothDevice device, String message, int errorCode) {
            onBleStopped();
            Logger.log("onError: " + message);
        }

        @Override
        public void onStopFlashingWithDelay() {
            Logger.log("Device has stopped flashing");

            frameState.whiteReady = true;
            flashing = false;
        }

        // The camera settings are locked here, before the second UV frame is taken, and flashOn
        // records that lock.
        @Override
        public void onStopBeforeFinishFlashing() {
            cameraFragment.setSettingsLocked(true, false);
            flashOn = true;
            frameState.secondUvReady = true;
        }

        // Link loss takes the same path as a disconnect.
        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {
            Logger.log("Connection loss");
            onDeviceDisconnected(device);
        }
    };

    /**
     * Posted so the label is updated on the handler's thread, whichever thread the BLE callback
     * came from.
     */
    private void showBleMessage(String message) {
        handler.post(() -> showBleText(message));
    }

    private void showBleText(String message) {
        showMessage(true, message);
    }

    @Override
    protected TorchEventListener getBleListener() {
        return bleListener;
    }

    /**
     * Shows text at once, with no scheduled follow-up.
     */
    private void showMessage(boolean front, String text) {
        showMessageWithDelay(front, text, 0);
    }

    /**
     * Writes text to the status label (front) or the result status label (back), unless capture is
     * stopped or that label is blocked. A positive delay reschedules a follow-up: for front,
     * showHintRunnable puts back the placement hint; for back, hideHintRunnable hides the label.
     * With 1000, repeated calls keep pushing the hide one second further.
     */
    private void showMessageWithDelay(boolean front, String text, int delayMs) {
        if (!isRunning)
            return;

        if ((front && frontHintBlocked) || (!front && backHintBlocked))
            return;

        int visibility = front ? frontHintVisibility : backHintVisibility;

        uiFragment.setStatusVisibility(front, visibility);

        if (front) {
            uiFragment.setStatusText(text);
        } else {
            uiFragment.setResultStatusText(text);
        }

        if (delayMs > 0) {

            if (front) {
                handler.removeCallbacks(showHintRunnable);
                handler.postDelayed(showHintRunnable, delayMs);
            } else {
                handler.removeCallbacks(hideHintRunnable);
                handler.postDelayed(hideHintRunnable, delayMs);
            }
        }
    }

    private final Runnable showHintRunnable = new Runnable() {
        @Override
        public void run() {
            showQualityHint();
        }
    };

    /**
     * Posts onDelayedHint after delaySeconds seconds, for example 5 becomes 5000 ms, while no hint
     * has been shown yet and CaptureConfig allows hints for this mode and timeout.
     */
    private void scheduleHint(long delaySeconds) {
        if (!hintShown
                && CaptureConfig.isHintEnabled(
                isAutoCaptureEnabled(),
                readerSettings.timeout)) {

            handler.postDelayed(() -> onDelayedHint(),
                    delaySeconds * 1000L);
        }
    }

    /**
     * Shows the hint and sets hintShown, so later scheduleHint calls post nothing.
     */
    private void onDelayedHint() {
        if (uiFragment == null)
            return;

        uiFragment.setHintVisible(true);
        hintShown = true;
    }

    /**
     * Copies the customization into the UI fragment. A customized status text is written by
     * clearing the block for the label, calling showMessage, then setting the block again, so
     * later automatic messages cannot replace it. Without a customized text the label is
     * unblocked.
     */
    @Override
    public void updateSettings() {
        if (uiFragment == null)
            return;

        String hint = UiCustomization.getStatusText();
        if (hint != null) {
            // A pending showHintRunnable is cancelled only when the label was not already blocked,
            // so the placement hint cannot overwrite the customized text.
            if (!frontHintBlocked)
                handler.removeCallbacks(showHintRunnable);

            frontHintBlocked = false;
            showMessage(true, hint);
            frontHintBlocked = true;
        } else {
            frontHintBlocked = false;
        }

        hint = UiCustomization.getResultStatusText();
        if (hint != null) {
            if (!backHintBlocked)
                handler.removeCallbacks(hideHintRunnable);

            backHintBlocked = false;
            showMessage(false, hint);
            backHintBlocked = true;
        } else {
            backHintBlocked = false;
        }

        frontHintVisibility = UiCustomization.isStatusVisible()
                ? View.VISIBLE
                : View.INVISIBLE;

        uiFragment.setStatusVisibility(true, frontHintVisibility);

        // Hiding the result status also cancels its pending hide, so the label cannot be shown and
        // then hidden by a stale timer.
        if (!UiCustomization.isResultStatusVisible()) {
            handler.removeCallbacks(hideHintRunnable);
            backHintVisibility = View.INVISIBLE;
        } else {
            backHintVisibility = View.VISIBLE;
        }

        uiFragment.setStatusBackgroundEnabled(UiCustomization.isStatusBackgroundEnabled());
        uiFragment.setStatusVisibility(false, backHintVisibility);

        uiFragment.setStatusTextColor(true, UiCustomization.getStatusTextColor());
        uiFragment.setStatusTextSize(true, UiCustomization.getStatusTextSize());
        uiFragment.setStatusTextFont(true, UiCustomization.getStatusTextFont());

        uiFragment.setStatusBackground(true, UiCustomization.getStatusBackground(this));
        uiFragment.setStatusTextColor(false, UiCustomization.getResultStatusTextColor());
        uiFragment.setStatusTextSize(false, UiCustomization.getResultStatusTextSize());
        uiFragment.setStatusTextFont(false, UiCustomization.getResultStatusTextFont());

        uiFragment.setStatusBackground(false, UiCustomization.getResultStatusBackground(this));

        uiFragment.setCloseButtonImage(UiCustomization.getCloseButtonImage(this));
        uiFragment.setCaptureButtonImage(UiCustomization.getCaptureButtonImage(this));
        uiFragment.setSwitchCameraButtonImage(UiCustomization.getSwitchCameraButtonImage(this));

        uiFragment.setStatusPosition(UiCustomization.getStatusPosition());
        uiFragment.setResultStatusPosition(UiCustomization.getResultStatusPosition());

        uiFragment.setProgressIndicator(
                UiCustomization.getProgressIndicator(this),
                UiCustomization.getProgressIndicatorColor(),
                UiCustomization.getProgressIndicatorSize());

        uiFragment.setFrameLineCap(UiCustomization.getFrameLineCap());
        uiFragment.setFrameLineLength(UiCustomization.getFrameLineLength());

        // The frame offset applies only when the customization enables it for the current camera
        // compared with the configured camera. Otherwise it is 0.
        uiFragment.setFrameOffset(
                UiCustomization.isFrameOffsetEnabled(
                readerSettings,
                        cameraFragment.getCameraIndex(),
                        cameraId)
                        ? UiCustomization.getFrameOffset()
                        : 0.0F);

        uiFragment.setFrameWidth(UiCustomization.getFrameWidth());

        uiFragment.setFrameHeight(UiCustomization.getFrameHeight());

        uiFragment.setFrameLineWidth(UiCustomization.getFrameLineWidth());
        uiFragment.setFrameScreenRatio(UiCustomization.getFrameScreenRatio());
        uiFragment.setFrameImage(UiCustomization.getFrameImage(this));
        uiFragment.setFramePosition(UiCustomization.getFramePosition());
        uiFragment.setFrameBackground(UiCustomization.getFrameBackground(this));

        uiFragment.setNextPageImage(UiCustomization.getNextPageImage(this));
        uiFragment.setLoadingIndicator(UiCustomization.getLoadingIndicator(this));

        // The torch icon follows the actual torch state at the time of the call.
        uiFragment.setTorchIcon(
                cameraFragment.isTorchOn()
                        ? UiCustomization.getTorchOnIcon(this)
                        : UiCustomization.getTorchOffIcon(this));

        uiFragment.setOverlayToggleIcon(getOverlayDrawable(overlayMode));

        uiFragment.setSkipButtonImage(UiCustomization.getSkipButtonImage(this));

        uiFragment.setToolbarSize((int) UiCustomization.getToolbarSize(this));
    }

    /**
     * The recorder is created only once. resetRecorder clears it to force a new one. No recorder is
     * made until the recording orientation is known, or outside capture mode 0.
     */
    @Override
    protected void startRecorder() {
        if (!CaptureConfig.isVideoRecordingEnabled())
            return;

        if (recordingOrientation == -1)
            return;

        if (captureMode != 0)
            return;

        if (videoRecorder == null) {
            // videoRecorder is assigned before the base startRecorder runs, so the base
            // implementation sees the new recorder.
            videoRecorder = new FrameVideoRecorder(this, false, ReaderCore.getInstance().videoConfig);
            super.startRecorder();

            // When the recorder finishes it reports the file, and notifyImageSaved passes it to
            // the registered video callback.
            videoRecorder.setOnFinishedListener((action, path) -> notifyImageSaved(action, path));

            // Set only here, so a recorder that was never built leaves recorderReady as it was.
            recorderReady = true;
        }
    }

    /**
     * Action 2 is ignored. For other actions the file must exist on disk, and the video callback
     * then gets it together with the session id. A null reference or an empty reference means
     * nobody is told.
     */
    private static void notifyImageSaved(int action, String path) {
        if (action == 2) {
            return;
        }

        File file = new File(path);

        if (!file.exists()) return;

        VideoCallback listener =
                ReaderCore.getInstance().videoCallbackRef != null
                        ? ReaderCore.getInstance().videoCallbackRef.get()
                        : null;

        if (listener != null)
            listener.onVideoSaved(
                    ReaderCore.getInstance().sessionId.toString(),
                    file);
    }

    /**
     * Missing intent extras default to true, so only an explicit false for "PermissionGranted" or
     * "AnyCameraAvailable" fails. Both failures finish with action 4 and error code 500. On-device
     * processing also needs a valid scenario for the completion callback, or the scenario is
     * cancelled.
     */
    @Override
    protected boolean checkPermissions() {
        if (!super.checkPermissions())
            return false;

        Intent intent = getIntent();
        if (intent != null) {
            if (!intent.getBooleanExtra(
                    "PermissionGranted", true)) {
                Logger.log("Don't have permissions to use camera");
                finishWithResult(4,
                        new ReaderError(
                                500,
                                ReaderCore.getInstance().getLocalizedString(this, localization, ResourceIds.errorCameraPermission)));
                return false;
            }

            if (!intent.getBooleanExtra(
                    "AnyCameraAvailable", true)) {
                Logger.log("Camera is not available");
                finishWithResult(4,
                        new ReaderError(
                                500,
                                ReaderCore.getInstance().getLocalizedString(this, localization, ResourceIds.errorCameraUnavailable)));
                return false;
            }
        }

        if (!CaptureConfig.isServerProcessing()
                && !ScenarioValidator.isValid(ReaderCore.getInstance().completion)) {
            Logger.log("Scenario is invalid");
            ReaderCore.getInstance().cancelInvalidScenario();
            return false;
        }

        return true;
    }

    /**
     * Called for each preview frame. Checks run in order: record the frame, skip warm-up frames,
     * wait for focus, honour the lock, buffer the frame as lastFrame, stop in manual mode, and
     * drop frames when finished, moving or paused. After that, auto-capture torch logic runs, and
     * finally the branch for the current processState.
     */
    @Override
    public void onFrame(byte[] imgBytes) {

        if (recordingOrientation != -1) {
            // Recording sees every frame, even ones the gates below drop, once a recording
            // orientation is known.
            recordFrame(imgBytes);
        }

        // After each camera switch the first three frames are dropped, because onCameraSwitched
        // resets the counter. Frames 0, 1 and 2 are skipped and the fourth goes on.
        if (frameState.skippedFrames < 3) {
            Logger.log("Skipping frame " + frameState.skippedFrames + " of 3");
            synchronized (lock) {
                frameState.skippedFrames++;
            }
            return;
        }

        if (autoFocusEnabled &&
                cameraFragment.isFocusing() &&
                frameState.checksEnabled) {

            Logger.log("Focusing pause, ignoring");
            return;
        }

        // The lock is set for short intervals after an IR frame or a camera switch, so frames
        // taken in between are ignored.
        if (frameState.locked || !isRunning)
            return;

        if (cameraFragment.isExposureStable())
            Logger.log("exposure stable");

        // lastFrame is replaced under the lock because onFrameProcessingCompleted and
        // setRecognitionFinished read and clear it from other threads. createFrame can return
        // null, which recognizeFrame treats as empty.
        synchronized (lock) {
            frameState.lastFrame =
                    createFrame(
                            imgBytes,
                            0, 0, 0);

            Logger.log("onFrame: last frame saved to memory");
        }

        // In manual capture mode in state 1 the frame is only buffered, so the capture button can
        // use it in multi-page mode.
        if (CaptureConfig.isManualCaptureMode(captureMode)
                && processState == 1) {
            return;
        }

        Logger.log("Frame arrived from Fragment");

        if (processState == 0) {
            Logger.log("onFrame: Preview frame when completed already"
                    + ", ignoring");
            return;
        }

        if (deviceMoving && frameState.checksEnabled) {
            Logger.log("onFrame: Device is moving, ignoring");
            return;
        }

        if (animationPaused) {
            Logger.log("onFrame: Animation pause, ignoring");
            return;
        }

        // In auto-capture mode nothing else happens while a BLE torch is being searched for or is
        // connecting. Flashing can start only in state 102. A BLE device must also be
        // connected.
        if (isAutoCaptureEnabled()) {

            // On a Chameleon device flashing may start in state 102 alone. For BLE it also needs a
            // connected device.
            boolean canStartFlashing;

            if (DeviceUtils.isChameleonDevice()) {
                canStartFlashing = processState == 102;
            } else {
                if (bleWrapper == null) return;
                if (isSearchingBleDevice()) {
                    Logger.log("Searching BLE device, pausing");
                    return;
                }

                if (bleWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTING ||
                        bleWrapper.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    Logger.log("BLE device is connecting, pausing");
                    return;
                }

                canStartFlashing = processState == 102
                        && bleWrapper.getConnectionState() == BluetoothProfile.STATE_CONNECTED;
            }

            // A flash starts only while a UV frame is still missing. A started flash ends handling
            // of this frame. If startFlashing refuses because a flash is already running, the
            // frame goes on to be collected.
            if (canStartFlashing &&
                    (frameState.uvFrame0 == null ||
                            frameState.uvFrame1 == null)) {

                if (startFlashing())
                    return;
            }
        }

        // Frames are used only after the fragment reports both preview and frame as ready.
        if (cameraFragment.isPreviewReady()
                && cameraFragment.isFrameReady()) {

            // State 102 collects UV, UV and white frames. Once all three exist and recognition is
            // free, the frame last sent to recognition becomes the main frame of the set.
            if (processState == 102) {
                if (processCoupleImages(imgBytes) && frameState.recognitionReady) {

                    frameState.mainFrame = frameState.currentFrame;

                    // Dedicated and Chameleon devices go on to state 103 and reopen the configured
                    // camera for IR capture. The Test3 scenario uses the buffered frame as main
                    // and asks for full IR instead of left IR.
                    if (DeviceUtils.isDedicatedDevice()
                            || DeviceUtils.isChameleonDevice()) {

                        processState = 103;

                        if (ReaderCore.getInstance().getParams().scenario.equals("Test3")) {
                            frameState.mainFrame = frameState.lastFrame;
                            if (!DeviceUtils.isChameleonDevice())
                                bleWrapper.requestFlashingFullIR();
                        } else {
                            if (!DeviceUtils.isChameleonDevice())
                                bleWrapper.requestFlashingLeftIR();
                        }

                        startCameraFragment();
                    } else {
                        // Other devices send main, two UV and white frames as one serial set at
                        // once.
                        uiFragment.showProgress(true);

                        recognizeSerialFrames(
                                frameState.currentFrame,
                                frameState.uvFrame0,
                                frameState.uvFrame1,
                                frameState.whiteFrame
                        );
                    }

                    frameState.checksEnabled = true;
                }
            } else if (processState == 1) {

                // In state 1 the Test and Test2 scenarios on the selected camera stop at once with
                // a timing-only result. With flashStartTime at 1000 and now at 1850, the field
                // value is "Time: 850 ms". The field type is 25 and the value source is 3.
                if (CaptureConfig.isSelectedCamera(
                        cameraFragment.getCameraIndex(),
                        cameraId)
                        && (ReaderCore.getInstance().getParams().scenario.equals("Test")
                        || ReaderCore.getInstance().getParams().scenario.equals("Test2"))) {

                    processState = 0;

                    if (ReaderCore.getInstance().results == null)
                        ReaderCore.getInstance().results = new RecognitionResults();

                    long processTime =
                            System.currentTimeMillis();

                    ReaderCore.getInstance().results.textResult = new TextResult();

                    TextField section = new TextField();
                    section.fieldType = 25;

                    TextValue element = new TextValue();
                    element.source = 3;

                    element.value =
                            "Time: " +
                                    (processTime - flashStartTime) +
                                    " ms";

                    section.values.add(element);

                    if (ReaderCore.getInstance().results.textResult == null)
                        ReaderCore.getInstance().results.textResult = new TextResult();

                    ReaderCore.getInstance().results.textResult.fields.add(section);

                    finishWithResult(0, null);

                    return;
                }

                // Normal path: the buffered frame is recognized only while no other recognition is
                // running.
                if (frameState.recognitionReady) {
                    Logger.log(
                            "onFrame: starting frame processing"
                                    + " from camera");

                    recognizeFrame(frameState.lastFrame);
                }
            } else if (CaptureConfig.isSelectedCamera(
                    cameraFragment.getCameraIndex(),
                    cameraId) && processState == 103) {

                // In state 103 on the selected camera, Test3 ends with a timing result after
                // turning the torch off and restoring the camera settings, without taking IR
                // frames.
                if (ReaderCore.getInstance().getParams().scenario.equals("Test3")) {

                    processState = 0;

                    long processTime =
                            System.currentTimeMillis();

                    ReaderCore.getInstance().results.textResult = new TextResult();

                    TextField section = new TextField();
                    section.fieldType = 25;

                    TextValue element = new TextValue();
                    element.source = 3;
                    element.value =
                            "Time: " +
                                    (processTime -
                                            flashStartTime)
                                    + " ms";

                    section.values.add(element);
                    ReaderCore.getInstance().results.textResult.fields.add(section);

                    if (DeviceUtils.isChameleonDevice())
                        ChameleonTorch.turnOff();
                    else
                        bleWrapper.requestTurnOffAll();
                    cameraFragment.restoreSettings();

                    finishWithResult(0, null);

                    return;
                }

                // The first IR frame is the left one, tagged with light 8. The right IR flash is
                // requested, and frames are locked for 100 ms so frames still lit by the left
                // flash are not taken as the right one.
                if (frameState.irLeftFrame == null) {

                    Logger.log("first IR frame, ms: "
                            + (System.currentTimeMillis()
                            - startTimeMillis));

                    cameraFragment.setSettingsLocked(false, true);

                    frameState.irLeftFrame = frameState.lastFrame;
                    frameState.irLeftFrame.getParams().light = 8;

                    if (!DeviceUtils.isChameleonDevice()) {
                        bleWrapper.requestFlashingRightIR();
                    }

                    frameState.locked = true;

                    handler.postDelayed(
                            () -> unlockFrameAfterIR(),
                            100L);

                } else if (frameState.irRightFrame == null) {

                    // The second IR frame (light 16) closes the set. The flash time is logged,
                    // settings are unlocked and the torch is turned off before six frames are sent
                    // in a fixed order: main, UV 0, UV 1, white, IR left, IR right.
                    fullAuthTimeMs =
                            System.currentTimeMillis()
                                    - flashStartTime;

                    String text =
                            "Time: "
                                    + fullAuthTimeMs
                                    + " ms";

                    Logger.log("FullAuth time: " + text);

                    frameState.irRightFrame = frameState.lastFrame;
                    frameState.irRightFrame.getParams().light = 16;
                    frameState.locked = true;

                    uiFragment.showProgress(true);

                    if (cameraFragment != null) {

                        cameraFragment.setSettingsLocked(false, false);
                        flashOn = false;

                        if (DeviceUtils.isChameleonDevice())
                            ChameleonTorch.turnOff();
                        else
                            bleWrapper.requestTurnOffAll();

                        cameraFragment.restoreSettings();
                    }

                    stopRecording();

                    recognizeSerialFrames(
                            frameState.mainFrame,
                            frameState.uvFrame0,
                            frameState.uvFrame1,
                            frameState.whiteFrame,
                            frameState.irLeftFrame,
                            frameState.irRightFrame
                    );
                }
            }
        }
    }

    /**
     * Starts a flash sequence and returns true, or returns false when a torch is already busy. BLE
     * also refuses while bleWrapper is null. Every collected frame is cleared and the start time
     * recorded. Camera settings are locked and frame checks disabled until recognition re-enables
     * them.
     */
    private boolean startFlashing() {
        if (DeviceUtils.isChameleonDevice()) {
            if (ChameleonTorch.busy || ChameleonTorch.flashing) {
                Logger.log("Already flashing chameleon");
                return false;
            }
        } else {
            if (bleWrapper == null
                    || flashing
                    || bleWrapper.isFlashing()
                    || bleWrapper.isCommandWriting()) {

                Logger.log("Already flashing using 1120 or 1110");
                return false;
            }
        }

        Logger.log("Start request flashing");

        frameState.uvFrame0 = null;
        frameState.uvFrame1 = null;
        frameState.whiteFrame = null;
        frameState.extraFrame = null;
        frameState.irLeftFrame = null;
        frameState.irRightFrame = null;

        flashing = true;
        flashStartTime = System.currentTimeMillis();

        if (cameraFragment != null) {
            cameraFragment.setSettingsLocked(true, true);
            flashOn = true;
        }

        frameState.checksEnabled = false;

        if (DeviceUtils.isChameleonDevice())
            ChameleonTorch.startFlashing(bleListener);
        else
            bleWrapper.requestFlashing();

        return true;
    }

    /**
     * Sorts frames by the torch's readiness flags. While the torch flashes, the first UV frame is
     * stored and settings unlocked. Then the second UV frame is stored and any white frame
     * dropped, so the white frame is taken after it. Once flashing stops, the white frame is
     * stored. Returns true only when all three frames are present.
     */
    private boolean processCoupleImages(byte[] bytes) {
        if (DeviceUtils.isChameleonDevice() && ChameleonTorch.flashing
                || bleWrapper != null && bleWrapper.isFlashing()) {

            if (frameState.firstUvReady && frameState.uvFrame0 == null) {
                Logger.log("processFindingCoupleImages: Stored UV Image with pageIndex: 0");
                frameState.uvFrame0 = createFrame(bytes, 128, 0, 0);

                Logger.log("Unlock camera settings");
                cameraFragment.setSettingsLocked(false, false);

                flashOn = false;
            } else if (frameState.secondUvReady && frameState.uvFrame1 == null) {
                Logger.log("processFindingCoupleImages: Stored UV Image with pageIndex: 1");
                frameState.uvFrame1 = createFrame(bytes, 128, 0, 1);

                frameState.whiteFrame = null;
            }
        } else {
            if (frameState.whiteReady && frameState.whiteFrame == null) {
                Logger.log("processFindingCoupleImages: Stored White with pageIndex: 1");
                frameState.whiteFrame = createFrame(bytes, 6, 0, 1);
            }
        }

        return (frameState.uvFrame0 != null)
                && (frameState.uvFrame1 != null)
                && (frameState.whiteFrame != null);
    }

    /**
     * Builds a frame from preview bytes. Returns null when capture is stopped, a fragment or view
     * is missing, or bitmap decoding fails. A light of 0 keeps the light code from
     * createImageParams.
     */
    private CaptureFrame createFrame(
            byte[] imgBytes,
            int light,
            int exposure,
            int pageIndex) {

        if (!isRunning)
            return null;

        CameraFragment fragment = cameraFragment;

        if (fragment == null || uiFragment == null)
            return null;

        View view = fragment.getView();
        if (view == null) return null;

        int width, height, imageType;

        if (fragment.isBitmapMode()) {
            Bitmap bmp = DeviceUtils.decodeBitmap(
                    imgBytes,
                    fragment.getImageWidth(),
                    fragment.getImageHeight()
            );

            if (bmp == null) return null;

            width = bmp.getWidth();
            height = bmp.getHeight();
            imageType = 254;
        } else {
            width = fragment.getFrameWidth();
            height = fragment.getFrameHeight();
            imageType = fragment.getFrameFormat();
        }

        ImageParams imageData = createImageParams(width, height, imageType);

        if (light != 0) {
            imageData.light = light;
        }

        imageData.bitmapMode = fragment.isBitmapMode() ? 1 : 0;

        imageData.inputReady = isInputReady();

        imageData.format = fragment.getFrameFormat();
        applyDocumentCrop(imageData);

        // Rotation in quarter turns from the orientation's degrees minus the sensor orientation. A
        // difference of -270 gives -3 and then 3. A difference of 360 gives 4, which folds to 0.
        int imageRotation =
                RotationUtils.toDegrees(orientation)
                        - fragment.getSensorOrientation();

        imageRotation /= 90;

        if (imageRotation < 0)
            imageRotation *= -1;

        if (imageRotation == 4)
            imageRotation = 0;

        CaptureFrame frame =
                new CaptureFrame();

        // The frame keeps its own copy of the bytes, so later changes to the caller's array do not
        // reach frames held in frameState.
        byte[] imgBytesClone =
                Arrays.copyOf(
                        imgBytes,
                        imgBytes.length);

        frame.setBuffer(fragment.wrapBuffer(imgBytesClone));

        frame.setParams(imageData);
        frame.setExposure(exposure);
        frame.setPageIndex(pageIndex);
        frame.setRotation(imageRotation);

        return frame;
    }

    /**
     * Process button. It ends collection, shows progress and publishes lastResult. With server
     * processing, any processing mode other than 1 sends the collected pages on a worker thread,
     * and mode 1 sends images taken from the results when there are any. Otherwise it finishes
     * with action 0.
     */
    private void startRecognitionFlow() {

        uiFragment.setProcessButtonVisible(false);
        uiFragment.setPageCounterVisible(false);
        uiFragment.showProgress(true);

        stopRecording();

        ReaderCore.getInstance().results =
                lastResult;

        if (CaptureConfig.isServerProcessing()) {

            if (CaptureConfig.getProcessingMode() != 1) {
                Executors.newSingleThreadExecutor()
                        .execute(this::sendCollectedImages);
                return;
            }

            if (sendStoredImages()) return;
        }

        finishWithResult(0, null);
    }

    /**
     * Sends images extracted from the current results on a worker thread. Returns false, so the
     * caller goes on, when there are no results, no images or an empty list.
     */
    private boolean sendStoredImages() {
        if (ReaderCore.getInstance().results == null
                || ReaderCore.getInstance().results.images == null) return false;

        List images =
                ResultImages.extract(
                        ReaderCore.getInstance().results);

        if (images.size() > 0) {
            Executors.newSingleThreadExecutor()
                    .execute(() -> sendImagesList(images));
            return true;
        }

        return false;
    }

    /**
     * Switches between "max" and the configured default mode, then updates the toggle icon and
     * redraws the frame in white.
     */
    private void toggleOverlayMode() {
        String mode =
                overlayMode.equals("max")
                        ? CaptureConfig.getDefaultOverlayMode(
                        readerSettings,
                        ReaderCore.getInstance().getParams().isManualCropEnabled())
                        : "max";

        overlayMode = mode;

        uiFragment.setOverlayToggleIcon(
                getOverlayDrawable(mode));

        uiFragment.updateFrame(
                overlayMode,
                Color.WHITE);
    }

    /**
     * In capture mode 1 the first press only switches to mode 0, starts recording and shows the
     * placement hint. Otherwise it disables UI and sensors (unless server processing is on), marks
     * the capture as manual and then either starts multi-page flash collection from the buffered
     * frame or takes a full picture.
     */
    private void onCaptureButtonClicked() {
        if (captureMode == 1) {
            captureMode = 0;
            startRecorder();

            showMessage(true, ReaderCore.getInstance().getLocalizedString(
                    this,
                    localization,
                    ResourceIds.hintPlaceDocument));
            return;
        }

        if (!CaptureConfig.isServerProcessing()) {
            resetUiState();
        }

        frameState.manualCapture = true;

        if (isMultiPageMode()) {
            processState = 102;
            frameState.currentFrame = frameState.lastFrame;
            return;
        }

        uiFragment.setCaptureButtonEnabled(false);

        cameraFragment.capturePicture(
                this::takePicture,
                this::onPictureTaken);
    }

    /**
     * Flips the camera torch and the matching icon.
     */
    private void toggleFlash() {

        boolean newState =
                !cameraFragment.isTorchOn();

        cameraFragment.setTorch(newState);

        uiFragment.setTorchIcon(
                newState
                        ? UiCustomization.getTorchOnIcon(this)
                        : UiCustomization.getTorchOffIcon(this));
    }

    /**
     * Shown when pages go to the server. The skip button becomes visible and action 7 is reported
     * to ReaderCore.
     */
    private void showCaptureSuccess() {
        resetUiState();

        uiFragment.setPageCounterVisible(false);
        uiFragment.showProgress(true);
        uiFragment.setSkipButtonVisible(true);

        ReaderCore
                .getInstance()
                .notifyAction(
                        7,
                        null);
    }

    /**
     * Freezes the controls and stops orientation, motion and light updates for the rest of
     * processing.
     */
    private void resetUiState() {
        uiFragment.setCaptureButtonEnabled(false);
        uiFragment.setHelpVisible(false);
        uiFragment.setSkipButtonVisible(false);
        uiFragment.setStatusAnimationVisible(false);
        disableSensors();
    }

    /**
     * The accelerometer is not unregistered here, because handleAccelerometer unregisters it after
     * its first reading.
     */
    private void disableSensors() {
        if (orientationListener != null)
            orientationListener.disable();

        if (linearAccelSensor != null)
            sensorManager.unregisterListener(
                    this,
                    linearAccelSensor);

        if (lightSensor != null)
            sensorManager.unregisterListener(
                    this,
                    lightSensor);
    }

    @Override
    public void onAccuracyChanged(
            Sensor s,
            int accuracy) {

    }

    private void unlockFrameAfterSwitch() {
        frameState.locked = false;
    }

    /**
     * Posted 100 ms after the left IR frame so frames resume for the right IR frame.
     */
    private void unlockFrameAfterIR() {
        frameState.locked = false;
    }

    /**
     * Reads the autofocus pause setting and enables torch mode on the fragment for BLE torches.
     * Without a fragment nothing changes.
     */
    protected void applyCameraSettings() {
        if (cameraFragment == null) return;
        autoFocusEnabled = CaptureConfig.isAutoFocusPauseEnabled();
        cameraFragment.setTorchModeEnabled(
                CaptureConfig.isBleTorchEnabled());
    }

    /**
     * The overlay frame is redrawn in the frame color only when the container's bottom edge moves.
     */
    private void onLayoutChanged(
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {

        if (uiFragment == null) return;

        if (bottom != oldBottom) {
            uiFragment.updateFrame(
                    overlayMode,
                    UiCustomization.getFrameColor());
        }
    }

    /**
     * Redraws the focus indicator in the success or failure color once focusing reports its
     * result.
     */
    private void setOverlayColor(boolean result) {
        if (result) {
            uiFragment.drawFocusIndicator(
                    getResources().getColor(Colors.focusSuccess),
                    (int) getResources().getDimension(Dimens.focusFrameStroke),
                    true
            );
        } else {
            uiFragment.drawFocusIndicator(
                    getResources().getColor(Colors.focusFailure),
                    (int) getResources().getDimension(Dimens.focusFrameStroke),
                    true
            );
        }
    }

    /**
     * Routes UI fragment buttons. Close clears resultPending, so a late server reply is dropped,
     * publishes lastResult and finishes with action 3.
     */
    @Override
    public void onButtonClicked(int id) {
        if (id == ViewIds.processButton) {
            startRecognitionFlow();
        } else if (id == ViewIds.switchCameraButton) {
            nextCamera();
        } else if (id == ViewIds.captureButton) {
            onCaptureButtonClicked();
        } else if (id == ViewIds.closeButton) {
            Logger.log("Click on close button");
            resultPending = false;
            finishReason = 1;
            stopRecording();
            ReaderCore.getInstance().results =
                    lastResult;
            finishWithResult(3, null);
        } else if (id == ViewIds.torchButton) {
            toggleFlash();
        } else if (id == ViewIds.overlayButton) {
            toggleOverlayMode();
        }
    }

    /**
     * Moves to the next camera index and wraps to 0. With 2 cameras and index 1, 2 is not below 2,
     * so camera 0 opens. The core is released and recording restarts for the new camera.
     */
    private void nextCamera() {

        int nextId =
                cameraFragment.getCameraIndex() + 1;

        if (nextId >= cameraCount) {
            setCameraId(0);
        } else {
            setCameraId(nextId);
        }

        uiFragment.setTorchIcon(
                UiCustomization.getTorchOffIcon(this));

        ReaderCore.getInstance().releaseCore();

        restartRecording();
    }

    /**
     * Runs when the shutter fires, before the bitmap arrives in onPictureTaken.
     */
    private void takePicture() {
        showMessage(true, ReaderCore.getInstance().getLocalizedString(
                this,
                localization,
                ResourceIds.hintProcessing));

        uiFragment.showProgress(true);

        uiFragment.onPictureCapturing();
    }

    /**
     * Puts the on-screen frame into the image params as a crop. Nothing happens in mode "none" or
     * without a preview view or UI fragment. For orientations other than 0 the rect's axes are
     * swapped before ImageUtils maps it from container to camera layout, and sensor orientation
     * 270 is passed as a flag.
     */
    private void applyDocumentCrop(ImageParams imageParams) {
        CameraFragment fragment = cameraFragment;

        View previewView = fragment.getView();
        CaptureUiFragment overlayFragment = uiFragment;

        if (overlayMode.equals("none"))
            return;

        if (previewView == null || overlayFragment == null)
            return;

        Rect docRect;
        if (orientation == 0) {
            docRect = new Rect(overlayFragment.getFrameRect());
        } else {
            Rect frameRect = overlayFragment.getFrameRect();
            if (frameRect != null) {
                // the frame is rotated, so its axes are swapped
                docRect = new Rect(frameRect.top, frameRect.left, frameRect.bottom, frameRect.right);
            } else {
                docRect = null;
            }
        }
        if (docRect == null) return;

        int camRotation =
                fragment.getSensorOrientation();

        ImageParamsFactory.applyCrop(
                imageParams,
                ImageUtils.mapFrameRect(
                        docRect,
                        containerLayout,
                        cameraLayout,
                        camRotation == 270),
                fragment.getFrameWidth(),
                fragment.getFrameHeight(),
                previewView.getWidth(),
                previewView.getHeight());
    }

    /**
     * Dropping the recorder makes startRecorder build a new one, if recording is enabled, the
     * orientation is known and the capture mode is 0.
     */
    private void resetRecorder() {
        videoRecorder = null;
        startRecorder();
    }

    /**
     * Restarts the switch timer used in onCameraSwitched's log and reapplies camera settings
     * before switching.
     */
    private void setCameraId(int id) {
        startTimeMillis = System.currentTimeMillis();
        applyCameraSettings();
        cameraFragment.switchCamera(id);
    }

    /**
     * A null bitmap re-enables the capture button. The sendToCore flag lets only the first picture
     * through. The bitmap is retried every 100 ms until recognition is free: if a frame
     * recognition takes 350 ms, runs at 0 to 300 ms skip and the run at 400 ms proceeds.
     */
    private void onPictureTaken(Bitmap bitmap) {

        Logger.log("Picture has taken");

        if (bitmap == null) {
            uiFragment.setCaptureButtonEnabled(true);
            return;
        }

        if (!frameState.sendToCore) {
            Logger.log("Skip duplicated take picture");
            return;
        }

        frameState.sendToCore = false;

        frameExecutor =
                Executors.newScheduledThreadPool(1);

        frameExecutor.scheduleAtFixedRate(
                () -> startBitmapRecognition(bitmap),
                0L,
                100L,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDataReceived(
            RequestResponseData data,
            boolean success,
            String name) {

    }

    /**
     * Receives each recognition outcome. The action becomes processState. Errors finish at once.
     * States 102, 103, 5 and 1 are adjusted, including the flip-document path. Unfinished states
     * update hints and continue with the buffered frame. Finished states end capture or, in Locate
     * mode, take a full picture with the saved scenario.
     */
    @Override
    public void onFrameProcessingCompleted(
            int action,
            RecognitionResults result,
            ReaderError error) {

        Logger.log(
                "onFrameProcessingCompleted: action, "
                        + action
                        + ", error: "
                        + error
                        + ", isActivityDestroyed: "
                        + isDestroyed);

        // After onDestroy the outcome is dropped, so views and fragments that are gone are never
        // touched.
        if (isDestroyed) return;

        synchronized (lock) {
            processState = action;
        }

        boolean documentFound = false;

        frameState.processing = false;

        // The capture button hidden by recognizeSerialFrames comes back if the configuration shows
        // it.
        setOverlayEnabled(
                CaptureConfig.isCaptureButtonShown());

        showExposureInfo();

        // With video recording the result carries the session id, so the result can be matched to
        // the saved video.
        if (result != null
                && CaptureConfig.isVideoRecordingEnabled()
                && ReaderCore.getInstance().sessionId != null)
            result.sessionId =
                    ReaderCore.getInstance().sessionId.toString();

        if (processState == 4) {

            stopRecording();

            finishWithResult(4, error);
            return;
        }

        // Back in state 102 the next flash starts from nothing, so every collected frame is
        // cleared.
        if (processState == 102) {
            frameState.uvFrame0 = null;
            frameState.uvFrame1 = null;
            frameState.whiteFrame = null;
            frameState.extraFrame = null;
            frameState.irLeftFrame = null;
            frameState.irRightFrame = null;
            autoFocusEnabled =
                    CaptureConfig.isAutoFocusPauseEnabled();
        } else if (processState == 103 && result != null) {
            result.elapsedTime = (int) fullAuthTimeMs;
        } else if (processState == 5
                || processState == 1) {

            // A required flip with torch support takes two passes. State 5 turns the torch on and
            // shows the flip animation. The following state 1 with the torch on turns it off and
            // restarts frame capture.
            Boolean needToFlip =
                    ReaderCore.getInstance().getParams().flipRequired;

            if (needToFlip != null
                    && needToFlip
                    && cameraFragment.isTorchSupported()) {

                if (processState == 1) {
                    if (cameraFragment.isTorchOn()) {
                        autoFocusEnabled = CaptureConfig.isAutoFocusPauseEnabled();
                        frameState.checksEnabled = true;
                        restartFrameCapture(false);
                        uiFragment.resetFlipAnimation();
                        docFlipPending = false;
                        return;
                    }
                } else if (processState == 5) {
                    // Action 5 is reported here and not in the common notify step below, where
                    // action 5 is skipped.
                    uiFragment.setCaptureButtonEnabled(false);

                    ReaderCore.getInstance().notifyAction(action, error);

                    uiFragment.setStatusAnimationVisible(false);
                    frameState.checksEnabled = false;
                    autoFocusEnabled = true;

                    if (!cameraFragment.isTorchOn()) {
                        docFlipPending = true;

                        restartFrameCapture(true);

                        int maxNumberRotatedPages =
                                result
                                        .rotatedPagesCount;

                        uiFragment.showFlipAnimation(
                                maxNumberRotatedPages,
                                UiCustomization.getFlipAnimationImage(),
                                UiCustomization.getFlipAnimationMatrix(),
                                UiCustomization.getFlipAnimationScale(),
                                UiCustomization.getFlipAnimationDuration());

                        showMessage(
                                false,
                                ReaderCore.getInstance().getLocalizedString(
                                        this,
                                        localization,
                                        ResourceIds.hintFlipDocument));

                        return;
                    }

                    processState = 1;
                }
            } else {
                autoFocusEnabled =
                        CaptureConfig.isAutoFocusPauseEnabled();

                processState = 1;
            }
        }

        // States other than 0 and 6 keep capturing. The document hints are updated, the next
        // action is reported and the buffered frame may be recognized.
        if (processState != 0 && processState != 6) {

            // Autofocus pauses while a document is detected. Action 102 starts the first flash of
            // a sequence.
            if (processState == 1 || processState == 102) {
                if (result != null) {
                    if (cameraFragment != null) {
                        cameraFragment.setAutoFocusPaused(result.documentDetected);
                    }

                    if (action == 102) {
                        startFlashing();
                    }
                }
            }

            if (result != null) {
                boolean warningShown = false;

                // Position data for the current page drives the hints. An angle above 5 asks to
                // straighten, for example 7. Otherwise an area below 50 asks to move closer, for
                // example an angle of 3 with an area of 40.
                if (result.documentPositions.size() > documentIndex) {
                    DocumentPosition aDocument =
                            result.documentPositions.get(documentIndex);

                    showMessage(true, ReaderCore.getInstance().getLocalizedString(
                            this,
                            localization,
                            ResourceIds.hintDocumentFound));

                    String tiltMessage =
                            ReaderCore.getInstance().getLocalizedString(
                                    this,
                                    localization,
                                    ResourceIds.labelTiltAngle)
                                    + ": "
                                    + aDocument.angle;

                    showTemporaryHint(tiltMessage);

                    Logger.log("Document tilt angle:"
                            + aDocument.angle);

                    Logger.log("Document occupied area:"
                            + aDocument.area);

                    if (aDocument.angle > 5) { //angle
                        showMessage(false,
                                ReaderCore.getInstance().getLocalizedString(
                                        this,
                                        localization,
                                        ResourceIds.hintDocumentTilted));
                        warningShown = true;
                    } else if (aDocument.area < 50) { //occupied area
                        showMessage(false,
                                ReaderCore.getInstance().getLocalizedString(
                                        this,
                                        localization,
                                        ResourceIds.hintMoveCloser));
                        warningShown = true;
                    }

                    documentFound = true;
                }

                // "Hold still" appears only when no warning was shown, quality status 0 is
                // reported for the page and no flip is pending.
                if (!warningShown
                        && result.getQualityStatus(0, -1, documentIndex) == 0
                        && !docFlipPending) {
                    showMessage(false,
                            ReaderCore.getInstance().getLocalizedString(
                                    this,
                                    localization,
                                    ResourceIds.hintHoldStill));
                }
            }

            // A found document draws the frame in the warning color. One second later
            // refreshOverlayRunnable redraws it in the normal color, and a repeat of the hint is
            // scheduled.
            if (documentFound) {
                uiFragment.updateFrame(
                        overlayMode,
                        UiCustomization.getFrameWarningColor());

                handler.removeCallbacks(refreshOverlayRunnable);
                handler.postDelayed(refreshOverlayRunnable, 1000L);
                scheduleHint(
                        CaptureConfig.getHintRepeatDelay(readerSettings.timeout)
                );
            }

            // Action 1 is reported only with a result. Action 5 is not reported here.
            if (action == 1) {
                if (result != null)
                    ReaderCore.getInstance().notifyAction(action, error);
            } else if (action != 5) {
                ReaderCore.getInstance().notifyAction(action, error);
            }

            synchronized (lock) {
                Logger.log("onCompleted: finished with status " + action);

                CaptureFrame frame = frameState.lastFrame;

                // Action 1 recognizes the frame buffered during the previous run at once and
                // clears it. Other actions mark recognition as free for the next frame.
                if (action == 1) {
                    Logger.log("onCompleted: starting to process frame from memory");

                    recognizeFrame(frame);
                    frameState.lastFrame = null;
                } else {
                    Logger.log("onCompleted: finished with status " + action);

                    frameState.recognitionReady = true;
                }
            }
            return;
        }

        // Locate mode restores the saved scenario, freezes the UI and takes a full picture for
        // recognizeCapturedImage.
        if (CaptureConfig.isLocateMode()) {
            if (pendingScenario != null
                    && !pendingScenario.isEmpty()) {
                ReaderCore.getInstance().getParams().scenario =
                        pendingScenario;
                processState = 1;
            }

            resetUiState();

            frameState.manualCapture = true;

            cameraFragment.capturePicture(
                    CaptureActivity3.this::takePicture,
                    CaptureActivity3.this::recognizeCapturedImage);
        } else {
            handleProcessingResult(result, processState);
        }
    }

    /**
     * Pinch zoom is passed on only when zooming is allowed for the camera's maximum zoom. Taps
     * always go to the gesture detector.
     */
    @Override
    public void onTouch(MotionEvent event) {
        if (CaptureConfig.isZoomAllowed(cameraFragment.getMaxZoom())) {
            if (scaleDetector != null)
                scaleDetector.onTouchEvent(event);
        }

        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);
    }

    /**
     * Called when a camera has opened. It resets frame skipping and the lock. A failure finishes
     * with action 4. On success it recomputes the overlay mode, briefly locks frames on Chameleon
     * devices, registers motion and light sensors, rebuilds the recorder unless
     * startCameraFragment caused the switch, and restarts capture if it was running.
     */
    @Override
    public void onCameraSwitched(boolean success) {
        Logger.log("switch camera, ms: "
                + (System.currentTimeMillis() - startTimeMillis));

        frameState.skippedFrames = 0;
        frameState.locked = false;

        if (!success) {
            if (featureDetector != null)
                featureDetector.reset();

            finishWithResult(
                    4,

                    new ReaderError(
                            500,
                            ReaderCore.getInstance().getLocalizedString(
                                    this,
                                    localization,
                                    ResourceIds.errorCameraPermission)));

            return;
        }

        int cameraIndex = cameraFragment.getCameraIndex();

        overlayMode =
                CaptureConfig.getOverlayMode(
                        readerSettings,
                        ReaderCore.getInstance().getParams().isManualCropEnabled(),
                        cameraIndex,
                        cameraId);

        // On a Chameleon device using the configured camera, the torch is prepared and frames are
        // ignored for 300 ms.
        if (DeviceUtils.isChameleonDevice() && cameraIndex == cameraId) {
            ChameleonTorch.prepare();
            frameState.locked = true;

            handler.postDelayed(() -> unlockFrameAfterSwitch(), 300L);
        }

        cameraSwitched = true;

        if (linearAccelSensor != null && sensorManager != null) {
            sensorManager.registerListener(
                    this,
                    linearAccelSensor,
                    SensorManager.SENSOR_DELAY_UI);
        }

        if (lightSensor != null && sensorManager != null) {
            sensorManager.registerListener(
                    this,
                    lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        // A switch made by startCameraFragment keeps the recorder. Other switches rebuild it once
        // an orientation is known.
        if (recordingOrientation != -1 && !cameraSwitching) {
            resetRecorder();

            recorderReady = CaptureConfig.isVideoRecordingEnabled();
        }

        cameraSwitching = false;

        if (isRunning) {
            startCapture();
        }
    }

    /**
     * Starts capture once both readerSettings and uiFragment exist. It starts recording, applies
     * customization, picks the opening message, sends camera geometry to the UI after a switch,
     * schedules the hint, sets button and torch indicator visibility, then runs onCaptureCompleted
     * for any pending page change.
     */
    @Override
    public void startCapture() {

        if (readerSettings == null) {
            return;
        }

        if (uiFragment == null) {
            return;
        }

        startRecorder();

        isRunning = true;
        animationPaused = false;

        updateSettings();

        // Manual mode asks for a manual capture. Auto-capture without a connected BLE device shows
        // nothing here, leaving the BLE messages in place.
        if (CaptureConfig.isManualCaptureMode(captureMode)) {

            showMessage(true, ReaderCore.getInstance().getLocalizedString(
                    this,
                    localization,
                    ResourceIds.hintManualCapture));

        } else if (!isAutoCaptureEnabled()
                || (bleWrapper != null && bleWrapper.isConnected())) {

            showMessage(true, ReaderCore.getInstance().getLocalizedString(
                    this,
                    localization,
                    ResourceIds.hintPlaceDocument));
        }

        uiFragment.setReaderSettings(readerSettings);
        uiFragment.setFrameSettings(ReaderCore.getInstance().getParams().frameSettings);

        if (cameraSwitched) {
            uiFragment.setCameraInfo(
                    cameraFragment.getSensorOrientation(),
                    cameraFragment.getPreviewWidth(),
                    cameraFragment.getPreviewHeight());

            uiFragment.setPreviewRatio(
                    cameraFragment.getPreviewRatio());

            uiFragment.updateFrame(
                    overlayMode,
                    UiCustomization.getFrameColor());

            if (UiCustomization.isHelpEnabled() && !overlayShown)
                overlayShown = uiFragment.showHelp(
                        UiCustomization.getHelpImage(this, readerSettings),
                        UiCustomization.getHelpDuration(), UiCustomization.getHelpDelay());
        }

        if (restartRequired) {
            uiFragment.restartAnimation();
        }

        scheduleHint(
                CaptureConfig.getHintDelay(readerSettings.timeout)
        );

        uiFragment.setSwitchCameraVisible(
                CaptureConfig.isCameraSwitchButtonEnabled() && cameraCount > 1);

        uiFragment.setTorchButtonVisible(
                cameraFragment.isTorchSupported() && CaptureConfig.isFlashButtonEnabled());

        uiFragment.setCaptureButtonVisible(CaptureConfig.isCaptureButtonShown());
        uiFragment.setOverlayToggleVisible(
                CaptureConfig.isOverlayToggleEnabled()
                        && !overlayMode
                        .equals("none"));

        uiFragment.setHintVisible(hintShown);

        // The torch indicator appears for auto-capture on non-Chameleon devices. It is green with
        // battery level when a BLE device is connected, except that dedicated devices show no
        // battery.
        if (isAutoCaptureEnabled()) {
            if (!DeviceUtils.isChameleonDevice()) {
                uiFragment.setTorchIndicatorVisible(true);
            }

            if (bleWrapper != null
                    && bleWrapper.isConnected()) {

                uiFragment.setTorchIndicatorColor(Color.GREEN);

                if (!DeviceUtils.isDedicatedDevice()) {
                    uiFragment.setBatteryVisible(true);
                    uiFragment.setBatteryLevel(
                            bleWrapper.getBatteryValue());
                }
            } else {
                uiFragment.setTorchIndicatorColor(Color.WHITE);
            }
        } else {
            uiFragment.setTorchIndicatorVisible(false);
        }

        onCaptureCompleted();
    }

    /**
     * Moves to the next page when one is pending. The next-page message shows for three animation
     * durations (1500 ms if one lasts 500). Frames pause until the page animation ends or the same
     * time passes. State returns to 1, documentIndex moves on and recognition is marked free.
     */
    private void onCaptureCompleted() {
        if (morePagesPending) {
            morePagesPending = false;

            synchronized (lock) {
                showMessageWithDelay(
                        false,
                        ReaderCore.getInstance().getLocalizedString(
                                this,
                                localization,
                                ResourceIds.hintNextPage),

                        getResources().getInteger(
                                Integers.animationDuration) * 3);

                animationPaused = true;
            }

            // With page animation enabled, the pause ends through onAnimationStateChanged. Without
            // it, clearAnimationPause is posted.
            if (UiCustomization.isPageAnimationEnabled()) {
                uiFragment.showPageAnimation(
                        UiCustomization.getPageAnimationFront(this),
                        UiCustomization.getPageAnimationFrontMatrix(),
                        UiCustomization.getPageAnimationFrontScale(),
                        UiCustomization.getPageAnimationBack(this),
                        UiCustomization.getPageAnimationBackMatrix(),
                        UiCustomization.getPageAnimationBackScale());
            } else {
                handler.postDelayed(
                        CaptureActivity3.this::clearAnimationPause,
                        getResources().getInteger(
                                Integers.animationDuration) * 3L);
            }

            if (CaptureConfig.isRestartAfterPageEnabled()) {
                restartRequired = true;
                uiFragment.restartAnimation();
            }

            synchronized (lock) {
                processState = 1;
                documentIndex++;
            }

            uiFragment.updateFrame(
                    overlayMode,
                    UiCustomization.getFrameColor());

            frameState.recognitionReady = true;
        }
    }

    /**
     * Runs on the frame executor's thread until recognition is free. A capture scenario in the
     * params replaces the current one. After the one recognition the executor is shut down, so no
     * further runs start.
     */
    private void startBitmapRecognition(Bitmap bitmap) {

        if (!frameState.recognitionReady) {
            Logger.log("Wait until recognition frame will finish");
            return;
        }

        Logger.log("Started recognition bitmap from picture");

        String scenario =
                ReaderCore.getInstance().getParams().getScenario();

        Logger.log("Picture taken, scenario: " + scenario);

        if (ReaderCore.getInstance().getParams().captureScenario != null) {
            scenario = ReaderCore.getInstance().getParams().captureScenario;
            Logger.log("Updated capture scenario to:"
                    + scenario);
        }

        recognizeBitmap(bitmap, scenario);

        frameExecutor.shutdown();
    }

    /**
     * Recognizes a Locate-mode picture with the scenario restored in onFrameProcessingCompleted.
     */
    private void recognizeCapturedImage(Bitmap bitmap) {
        String scenario = ReaderCore.getInstance().getParams().scenario;
        recognizeBitmap(bitmap, scenario);
    }

    /**
     * Processing mode 0 collects the bitmap for the server. Otherwise a null bitmap finishes with
     * action 4, and a valid one is cropped and recognized under the given scenario. The prior
     * scenario is captured for the callback, which puts it back only when a capture scenario is
     * set.
     */
    private void recognizeBitmap(Bitmap bitmap, String scenario) {

        if (!isRunning)
            return;

        if (CaptureConfig.getProcessingMode() == 0) {
            collectBitmap(bitmap);
            return;
        }

        if (bitmap == null) {
            finishWithResult(4,
                    new ReaderError(500,
                            "Bitmap taken by the camera is null"));
            return;
        }

        ImageParams params =
                createImageParams(
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        254);

        applyDocumentCrop(params);

        String oldScenario =
                ReaderCore.getInstance().getParams().getScenario();

        ReaderCore.getInstance().getParams().setScenario(scenario);

        Logger.log("Recognize bitmap");

        ReaderCore.getInstance().recognizeImage(
                bitmap,
                new ProcessRequest(
                        params,
                        ReaderCore.getInstance().getParams()),

                (action, result, error) -> onRecognitionResult(
                        oldScenario,
                        action,
                        result,
                        error));
    }

    /**
     * Ends bitmap recognition through handleProcessingResult with action 0, after restoring the
     * prior scenario when a capture scenario replaced it.
     */
    private void onRecognitionResult(
            String oldScenario,
            int action,
            RecognitionResults result,
            ReaderError error) {

        Logger.log("Recognize bitmap result: action="
                        + action
                        + " error="
                        + error
        );

        if (ReaderCore.getInstance().getParams().captureScenario != null) {
            ReaderCore.getInstance().getParams().setScenario(oldScenario);
        }

        handleProcessingResult(result, 0);
    }

    /**
     * Decides before adding whether another page follows. With a page count of 3, sizes 0 and 1
     * give pending (3 > 1, 3 > 2) and size 2 does not (3 > 3 is false), so the third page is the
     * last. Encoding runs on a worker thread and the UI reacts on the handler.
     */
    private void collectBitmap(Bitmap bitmap) {

        if (collectedImages == null) {
            collectedImages = new ArrayList();
        }

        if (CaptureConfig.getPageCount() >
                collectedImages
                        .size()
                        + 1) {
            morePagesPending = true;
        }

        Executors.newSingleThreadExecutor().execute(() -> addCollectedBitmap(bitmap));

        handler.post(this::onBitmapCollected);
    }

    /**
     * Encodes the page under frameLockObject. When the count reaches the configured page count,
     * for example 3 of 3, all pages go to the server.
     */
    private void addCollectedBitmap(Bitmap bitmap) {
        synchronized (frameLockObject) {
            collectedImages.add(
                    ImageUtils.encodeImage(
                            bitmap,
                            CaptureConfig.getReaderConfig()));
        }

        if (CaptureConfig.getPageCount() <= collectedImages.size()) {
            sendImagesToCore(collectedImages);
        }
    }

    /**
     * With more pages pending, the picture gate opens again, the capture and process buttons
     * return and the next page is set up. Otherwise the UI is frozen while pages are sent.
     */
    private void onBitmapCollected() {

        if (morePagesPending) {
            // The next page is taken with the button again, or the pages so far sent with the process button.
            frameState.sendToCore = true;
            uiFragment.setCaptureButtonEnabled(true);
            uiFragment.setProcessButtonVisible(true);
            uiFragment.showProgress(false);
            onCaptureCompleted();
            return;
        }

        resetUiState();
    }

    /**
     * Sends whatever pages were collected so far under frameLockObject. With none nothing is sent.
     */
    private void sendCollectedImages() {
        synchronized (frameLockObject) {
            if (collectedImages != null
                    && collectedImages.size() > 0) {
                sendImagesToCore(collectedImages);
            }
        }
    }

    private static void releaseCoreResources() {
        ReaderCore.getInstance().releaseCore();
    }

    /**
     * Selects the light code for new params. The configured camera with a torch available uses
     * 0x18. Otherwise the code depends on whether the camera torch is on. ImageParamsFactory
     * builds the rest from the fragment and orientation.
     */
    private ImageParams createImageParams(
            int width,
            int height,
            int imageType) {

        int lightCode;

        boolean torchAvailable =
                DeviceUtils.isChameleonDevice()
                        || bleWrapper != null
                        && bleWrapper.isConnected();

        if (CaptureConfig.isSelectedCamera(cameraFragment.getCameraIndex(), cameraId)
                && torchAvailable) {
            lightCode = 0x18;
        } else {
            lightCode =
                    cameraFragment.isTorchOn()
                            ? 0x4000006
                            : 0x06;
        }

        return ImageParamsFactory.create(
                cameraFragment, width, height,
                imageType, orientation, lightCode);
    }

    /**
     * Sends one frame to recognition on its own thread. When sending is turned off, or the frame
     * has no buffer or a zero size, recognition is marked free again so later frames are not
     * blocked. Otherwise it is marked busy until the outcome arrives.
     */
    private void recognizeFrame(CaptureFrame aFrame) {
        Logger.log("recognizeImageProcessing");

        if (!frameState.sendToCore) {
            frameState.recognitionReady =
                    true;
            Logger.log("Do not send frame to core");
            return;
        }

        if (aFrame != null
                && aFrame.getBuffer() != null
                && aFrame.getParams().width != 0
                && aFrame.getParams().height != 0) {

            Logger.log("Recognition process has started");

            frameState.recognitionReady = false;
            frameState.currentFrame = aFrame;

            // Shut down after this one frame: the worker finishes it, then its thread ends.
            ExecutorService recognitionExecutor = Executors.newSingleThreadExecutor();
            recognitionExecutor.execute(CaptureActivity3.this::processStoredFrame);
            recognitionExecutor.shutdown();

        } else {
            Logger.log("Empty data to recognition frame");
            frameState.recognitionReady = true;
        }
    }

    /**
     * Runs on the worker thread for currentFrame. It refreshes inputReady, stores detected
     * features in the core params, then recognizes either a decoded bitmap or the raw bytes. With
     * a bitmap accepted in state 1, autofocus is resumed.
     */
    private void processStoredFrame() {

        ImageParams params =
                frameState.currentFrame.getParams();

        params.inputReady = isInputReady();

        ReaderCore.getInstance().getParams().detectedFeatures =
                convertFrameBuffer(
                        frameState.currentFrame.getBuffer(),
                        params.width, params.height,
                        params.format, frameState.currentFrame.getRotation());

        if (params.bitmapMode == 1) {
            Bitmap bitmap =
                    DeviceUtils.decodeBitmap(
                            frameState.currentFrame.getBuffer().array(),

                            cameraFragment.getImageWidth(),
                            cameraFragment.getImageHeight());

            if (bitmap == null)
                return;

            if (ReaderCore.getInstance().recognizeFrameBitmap(bitmap, params, this)) {
                if (processState == 1)
                    cameraFragment.setAutoFocusPaused(false);
            }
        } else {
            ReaderCore.getInstance().recognizeFrameBytes(
                    frameState.currentFrame.getBuffer().array(),
                    params, this);
        }
    }

    /**
     * Starts recognition of a set of frames unless sending is off or another recognition is
     * running. It marks processing, which blocks the back button, and hides the capture button
     * until the outcome arrives.
     */
    private void recognizeSerialFrames(CaptureFrame... frames) {

        Logger.log("recognizeSerialImages: starting recognizing serial images");

        if (!frameState.sendToCore) {
            Logger.log("Do not send frames to core");
            frameState.recognitionReady = true;
            return;
        }

        if (!frameState.recognitionReady) {
            Logger.log("Skip recognize image frames");
            return;
        }

        frameState.processing = true;
        frameState.recognitionReady = false;

        setOverlayEnabled(false);

        Executors.newSingleThreadExecutor().execute(() -> processSerialFrames(frames));
    }

    /**
     * Copies each frame into CoreImageData. On Chameleon devices IR frames (light 8 or 16) are
     * converted first. Detected features are overwritten per frame, so those of the last frame
     * remain. The first frame's params carry the results' position and input readiness for the
     * whole set.
     */
    private void processSerialFrames(CaptureFrame[] frames) {

        CoreImageData[] imageSet =
                new CoreImageData[frames.length];

        for (int i = 0; i < frames.length; i++) {

            int photoWidth = frames[i].getParams().width;
            int photoHeight = frames[i].getParams().height;

            CoreImageData imageData =
                    new CoreImageData();

            byte[] rawBytes =
                    frames[i].getBuffer().array();

            if (DeviceUtils.isChameleonDevice()
                    && (frames[i].getParams().light == 8
                    || frames[i].getParams().light == 16)) {

                rawBytes = DeviceUtils.convertIrImage(
                        rawBytes,
                        photoWidth,
                        photoHeight);
            }

            imageData.imgBytes = rawBytes;
            imageData.height = photoHeight;
            imageData.width = photoWidth;
            imageData.pageIndex =
                    frames[i].getPageIndex();

            imageData.light =
                    frames[i].getParams().light;

            imageData.exposure =
                    frames[i].getExposure();

            imageData.type =
                    frames[i].getParams().imageType;

            imageData.iso =
                    frames[i].getParams().iso;

            imageData.exposureTime =
                    frames[i].getParams()
                            .exposureTime;

            imageSet[i] = imageData;

            ImageParams imageParams =
                    frames[i].getParams();

            ReaderCore.getInstance().getParams().detectedFeatures =
                    convertFrameBuffer(
                            cameraFragment.wrapBuffer(rawBytes),
                            photoWidth, photoHeight,
                            imageParams.format,
                            frames[i].getRotation()
                    );
        }

        ImageParams params =
                frames[0].getParams();

        if (ReaderCore.getInstance().results != null) {
            params.position =
                    ReaderCore.getInstance().results.position;
        }

        params.inputReady = isInputReady();

        // Chameleon sets are marked with an angle of -90 and as Chameleon frames, not BLE frames.
        if (DeviceUtils.isChameleonDevice()) {
            params.angle = -90;

            params.chameleonFrame = true;

            params.bleFrame = false;
        }

        if (isMultiPageMode()) {
            ReaderCore.getInstance().recognizeMultiPage(imageSet, params, this);
        } else {
            ReaderCore.getInstance().recognizeSerial(imageSet, params, this);
        }
    }

    /**
     * Returns null when feature detection is disabled in the settings. Otherwise it detects with
     * the lazily created detector, passing 0 as its last argument.
     */
    private DetectedFeature[] convertFrameBuffer(
            ByteBuffer imgBuffer,
            int width,
            int height,
            int type,
            int rotation) {

        if (!readerSettings.detectFeatures)
            return null;

        if (featureDetector == null)
            featureDetector = new ImageFeatureDetector(
                    getApplicationContext());

        return featureDetector.detect(
                imgBuffer,
                width,
                height,
                type,
                rotation, 0);
    }

    private void sendImagesList(List images) {
        sendImagesToCore(images);
    }

    /**
     * Shows the success state on the handler, marks a reply as expected and sends all images in
     * one request built from the reader config. The reply arrives in onCoreResult.
     */
    private void sendImagesToCore(List images) {
        handler.post(this::showCaptureSuccess);

        resultPending = true;

        String request =
                RequestBuilder.build(new ProcessRequest(
                                null,
                                CaptureConfig.getReaderConfig().getProcessParams()),

                        ReaderCore.getInstance().getProcessConfig(),
                        CaptureConfig.getReaderConfig(),
                        (String[]) images.toArray(new String[0])
                );

        dataProcessor.process(
                request,
                this::onCoreResult);
    }

    /**
     * Stores the server result as the core results and finishes on the handler thread. It ignores
     * replies after the close button cleared resultPending.
     */
    private void onCoreResult(
            int action,
            RecognitionResults result,
            ReaderError error) {

        if (!resultPending) return;

        ReaderCore.getInstance().results =
                result;

        handler.post(() -> completeWithAction(action, error));
    }

    private void completeWithAction(
            int action,
            ReaderError error) {

        Logger.log("Notify document reader completion with action: " + action);

        finishWithResult(action, error);
    }

    /**
     * Hands the action and error to ReaderCore, then restores the scenario saved in Locate mode,
     * if any.
     */
    private void finishWithResult(int action, ReaderError error) {

        ReaderCore.getInstance().completeCapture(
                this,
                action,
                error);

        if (pendingScenario != null) {
            ReaderCore.getInstance()
                    .getParams()
                    .setScenario(pendingScenario);
        }
    }

    /**
     * Replaces the camera fragment so the configured camera opens for the IR phase with the
     * default camera mode. cameraSwitching tells onCameraSwitched to keep the recorder.
     */
    private void startCameraFragment() {

        cameraSwitching = true;

        cameraFragment = createCameraFragment();

        Bundle args =
                new Bundle();

        args.putInt("cameraID", cameraId);
        cameraFragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
                .replace(
                        ViewIds.cameraContainer,
                        cameraFragment,
                        "cameraFragmentTag")
                .commit();

        applyCameraSettings();

        cameraFragment.setCameraSize(
                CaptureConfig.getCameraWidth(),
                CaptureConfig.getCameraHeight());

        cameraFragment.setCameraMode(
                CaptureConfig.getDefaultCameraMode());
    }

    /**
     * Marks the activity destroyed so late recognition outcomes are dropped. It releases torches,
     * the feature detector, pending handler work, listeners and the frame executor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isRunning) {
            if (uiFragment != null) {
                uiFragment.onDestroy();
            }
        }

        isRunning = false;
        isDestroyed = true;

        releaseResources();

        if (featureDetector != null) {
            featureDetector.release();
            featureDetector = null;
        }

        handler.removeCallbacksAndMessages(null);

        gestureDetector = null;
        scaleDetector = null;

        orientationListener = null;

        if (frameExecutor != null) {
            frameExecutor.shutdown();
            frameExecutor = null;
        }
    }

    /**
     * Turns every BLE torch light off and turns off and releases the Chameleon torch before the
     * base cleanup.
     */
    @Override
    protected void releaseResources() {

        if (bleWrapper != null)
            bleWrapper.requestTurnOffAll();

        if (DeviceUtils.isChameleonDevice()) {
            ChameleonTorch.turnOff();
            ChameleonTorch.release();
        }

        super.releaseResources();
    }

    /**
     * Fixes the orientation from the settings or enables sensing. Either setting 1 gives 0, 4
     * gives 2 and 3 gives 1, checked in that order, so settings 3 and 1 give 0. Setting 2 starts
     * at 2 with orientationReset. Other values use the listener, or fall back to 0 without an
     * accelerometer.
     */
    @Override
    protected void onResume() {
        super.onResume();

        backgroundView.setBackgroundColor(
                UiCustomization.getBackgroundColor());

        boolean startSensor = false;

        if (CaptureConfig.getOrientation()
                == 1
                || readerSettings.orientation
                == 1) {

            orientation = 0;
            recordingOrientation = 0;

        } else if (CaptureConfig.getOrientation()
                == 4
                || readerSettings.orientation
                == 4) {

            orientation = 2;
            recordingOrientation = 2;

        } else if (CaptureConfig.getOrientation()
                == 3
                || readerSettings.orientation
                == 3) {

            orientation = 1;
            recordingOrientation = 1;

        } else {

            if (CaptureConfig.getOrientation()
                    == 2
                    || readerSettings.orientation
                    == 2) {

                orientation = 2;
                recordingOrientation = 2;

                orientationReset = true;
            }

            if (accelerometerSensor != null
                    && orientationListener.canDetectOrientation()) {

                orientationListener.enable();
                startSensor = true;

            } else {

                orientation = 0;
                recordingOrientation = 0;
            }
        }

        // With sensing on, one accelerometer reading sets the orientation. Without it, the UI
        // fragment is rebuilt at once for the fixed orientation.
        if (startSensor) {
            sensorManager.registerListener(
                    this,
                    accelerometerSensor,
                    SensorManager.SENSOR_DELAY_UI);
        } else {
            stopFrameProcessing();
        }

        // While the BLE dialog is visible, recognition stays blocked.
        if (bleDialog == null
                || !bleDialog.isVisible()) {

            setRecognitionFinished(true);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        int type = event.sensor.getType();

        if (type == Sensor.TYPE_ACCELEROMETER) {

            handleAccelerometer(event);

        } else if (type == Sensor.TYPE_LINEAR_ACCELERATION) {

            handleLinearAcceleration(event);
        }
    }

    /**
     * Turns a single accelerometer reading into 90, -90 or 0 degrees for handleOrientation. An x
     * below -5 with y between -5 and 5 gives 90, for example x = -7 and y = 2. An x above 5 gives
     * -90. The listener is then removed, so only the first reading counts.
     */
    private void handleAccelerometer(SensorEvent event) {

        final float SIDEWAYS_TILT_ACCEL = 5;

        float x = event.values[0];
        float y = event.values[1];

        int newOrientation = 0;

        if (x < -SIDEWAYS_TILT_ACCEL
                && y < SIDEWAYS_TILT_ACCEL
                && y > -SIDEWAYS_TILT_ACCEL) {

            newOrientation = 90;

        } else if (x > SIDEWAYS_TILT_ACCEL
                && y < SIDEWAYS_TILT_ACCEL
                && y > -SIDEWAYS_TILT_ACCEL) {

            newOrientation = -90;
        }

        handleOrientation(newOrientation);

        sensorManager.unregisterListener(
                this,
                accelerometerSensor);
    }

    /**
     * Speed is the absolute change in the summed axes divided by the milliseconds since the last
     * sample, times 10000. A change of 1.0 over 50 ms gives 200, which is above 150, so the device
     * counts as moving and the moving hint shows for one second. Events within 30 ms of the last
     * sample only clear the flag.
     */
    private void handleLinearAcceleration(SensorEvent event) {
        final float MOVEMENT_THRESHOLD = 150;
        final float SCALING_FACTOR = 10000.0f;

        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];

        long currentTime = System.currentTimeMillis();
        long previousTime = lastAccelTime;

        if (currentTime - previousTime > 30L) {
            lastAccelTime = currentTime;

            float currentAcceleration = currentX + currentY + currentZ;

            float speed =
                    Math.abs(
                            currentAcceleration
                                    - lastAccelX - lastAccelY - lastAccelZ)
                            / (currentTime - previousTime) * SCALING_FACTOR;

            if (speed > MOVEMENT_THRESHOLD) {
                synchronized (lock) {
                    deviceMoving = true;
                }

                showMessageWithDelay(
                        false,
                        ReaderCore.getInstance().getLocalizedString(
                                this,
                                localization,
                                ResourceIds.hintDeviceMoving),

                        1000);

            } else {
                synchronized (lock) {
                    deviceMoving = false;
                }
            }

            lastAccelX = currentX;
            lastAccelY = currentY;
            lastAccelZ = currentZ;

        } else {
            synchronized (lock) {
                deviceMoving = false;
            }
        }
    }

    /**
     * Stops sensors and recognition, hides progress, turns the camera torch off and resets the
     * feature detector.
     */
    @Override
    protected void onPause() {
        super.onPause();

        disableSensors();

        setRecognitionFinished(false);

        if (uiFragment != null) {
            uiFragment.showProgress(false);
        }

        if (cameraFragment != null) {
            cameraFragment.setTorch(false);
        }

        if (featureDetector != null) {
            featureDetector.reset();
        }
    }

    /**
     * Back is ignored while a serial frame set is being recognized.
     */
    @Override
    public void onBackPressed() {
        if (frameState.processing) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Debug text with ISO and exposure time. Seconds are converted to nanoseconds, so 0.01 s
     * becomes 10,000,000 before formatting.
     */
    private void showExposureInfo() {

        Integer sensitivity = cameraFragment.getIso();

        Float exposureSeconds =
                cameraFragment.getExposureTime();

        StringBuilder hint =
                new StringBuilder();

        if (sensitivity != null) {
            hint.append("iso: ").append(sensitivity);
        }

        if (exposureSeconds != null) {
            hint.append(" exp time: ")
                    .append(
                            DeviceUtils.formatNanos(
                                    (long) (exposureSeconds * 1E09F)));
        }

        showTemporaryHint(hint.toString());
    }

    /**
     * Shown only when debug info is enabled. It hides one second after the last call.
     */
    private void showTemporaryHint(String text) {
        if (!CaptureConfig.isDebugInfoEnabled()) {
            return;
        }

        uiFragment.setDebugText(text);

        handler.removeCallbacks(clearHintRunnable);
        handler.postDelayed(clearHintRunnable, 1000L);
    }

    private final Runnable clearHintRunnable = new Runnable() {
        @Override
        public void run() {
            uiFragment.setDebugTextVisible(false);
        }
    };

    /**
     * Input counts as ready only for auto-capture with a torch available, either Chameleon or a
     * connected BLE device.
     */
    private boolean isInputReady() {
        boolean torchAvailable =
                DeviceUtils.isChameleonDevice()
                        || bleWrapper != null
                        && bleWrapper.isConnected();

        return torchAvailable
                && isAutoCaptureEnabled();
    }

    private void clearAnimationPause() {
        synchronized (lock) {
            animationPaused = false;
        }
    }

    /**
     * When an animation ends, the current orientation's degrees go back through handleOrientation.
     * It acts only if they map to a different code or orientationReset is set.
     */
    @Override
    public void onAnimationStateChanged(boolean paused) {
        animationPaused = paused;

        if (!animationPaused) {
            handleOrientation(
                    RotationUtils.toDegrees(orientation));
        }
    }

    /**
     * Clears the buffered frame under the lock and sets whether recognition may start.
     */
    private void setRecognitionFinished(boolean frameFinished) {
        Logger.log(
                "Recognition task frame finished without frame: "
                        + frameFinished);

        synchronized (lock) {
            frameState.lastFrame = null;
            frameState.recognitionReady = frameFinished;
        }
    }

    /**
     * Auto-capture needs both BLE torch support in the config and useTorch in the reader settings.
     */
    @Override
    protected boolean isAutoCaptureEnabled() {
        return CaptureConfig.isBleTorchEnabled()
                && readerSettings.useTorch;
    }

    /**
     * Blocks recognition, sets the torch through the UI toggle (on for a repeat, off otherwise)
     * and frees recognition in state 1 after 700 ms, so frames from the torch change are not used.
     */
    private void restartFrameCapture(boolean repeat) {

        setRecognitionFinished(false);

        if ((repeat && !cameraFragment.isTorchOn()) ||
                (!repeat && cameraFragment.isTorchOn())) {

            uiFragment.toggleTorchButton();
        }

        handler.postDelayed(
                () -> resetProcessState(),
                700);
    }

    private void resetProcessState() {
        setRecognitionFinished(true);
        processState = 1;
    }

    /**
     * Turns off the torch and any flip animation, then either moves to the next page or finishes.
     * A configured page count caps multi-page processing: with a count of 2 and 2 pages processed,
     * no more pages follow.
     */
    private void handleProcessingResult(RecognitionResults result, int action) {

        if (cameraFragment.isTorchOn()) {
            restartFrameCapture(false);
        }

        uiFragment.resetFlipAnimation();

        if (result != null) {

            Boolean hasMorePages =
                    ReaderCore.getInstance().getParams().multipageProcessing;

            if (CaptureConfig.getPageCount() > 0) {
                int maxPages = CaptureConfig.getPageCount();
                int pagesDone =
                        result
                                .status
                                .getDetails()
                                .getPagesProcessed();

                if (pagesDone >= maxPages) {
                    hasMorePages = Boolean.FALSE;
                }
            }

            // A next page needs multi-page processing, more pages available, no single-page
            // setting and a capture that was not manual.
            if (!readerSettings.singlePageOnly
                    && !frameState.manualCapture
                    && hasMorePages != null
                    && hasMorePages
                    && result.morePagesAvailable != 0) {

                Logger.log("Visual Processing finished: " +
                        "More pages available for document");

                lastResult = result;

                ReaderCore.getInstance().notifyAction(
                        2,
                        null);

                ReaderCore.getInstance().onPageCompleted();
                uiFragment.showProgress(false);

                if (orientationListener != null
                        && orientationListener.canDetectOrientation()) {
                    orientationListener.disable();
                }

                uiFragment.setStatusAnimationVisible(false);
                morePagesPending = true;

                // On dedicated devices the FullAuth scenario on the configured camera switches
                // back to the camera from the settings. onCaptureCompleted then runs through
                // onCameraSwitched and startCapture.
                if (DeviceUtils.isDedicatedDevice()
                        && CaptureConfig.isSelectedCamera(
                        cameraFragment.getCameraIndex(),
                        cameraId)
                        && readerSettings
                        .scenario
                        .equals(
                                "FullAuth")) {

                    setCameraId(
                            CaptureConfig
                                    .getCameraIndex(
                                            this,
                                            readerSettings));
                } else {
                    onCaptureCompleted();
                }

                return;
            }
        }

        stopRecording();

        // In processing mode 1 stored images go to the server first, and the reply finishes
        // capture later through onCoreResult.
        if (CaptureConfig.getProcessingMode() == 1
                && sendStoredImages()) {
            return;
        }

        // The completion callback is read before finishing, so manual crop gets the callback that
        // was current at this point.
        CompletionCallback callback =
                ReaderCore.getInstance().completion;

        Logger.log("Processing finished: closing CaptureActivity");

        finishWithResult(action, null);

        if (ReaderCore.getInstance()
                .getParams()
                .isManualCropEnabled()) {

            Logger.log(
                    "Processing finished: " +
                            "start Manual Crop process");

            if (result != null) {
                ReaderCore.getInstance().startManualCrop(this, callback);
            }
        }
    }

    /**
     * Without a recorder there is nothing to restart. Otherwise recording stops and a new recorder
     * is built for the current orientation.
     */
    private void restartRecording() {

        if (videoRecorder == null) return;

        videoRecorder.stop();

        recordingOrientation = orientation;

        resetRecorder();
    }

    /**
     * Multi-page capture needs mode 2 and input ready.
     */
    private boolean isMultiPageMode() {
        return captureMode == 2 && isInputReady();
    }

    /**
     * Stops frame use and posts the UI rebuild to the container, so the layout's measured size is
     * available when the fragment reads it.
     */
    private void stopFrameProcessing() {

        isRunning = false;

        containerLayout.post(
                CaptureActivity3.this::addOverlayFragment);
    }

    /**
     * Replaces the UI fragment with one sized to the container and given the current orientation.
     * The commit allows state loss, so the rebuild also goes through after state is saved.
     */
    private void addOverlayFragment() {
        synchronized (lock) {
            uiFragment = new CaptureUiFragment();
        }

        Bundle args = new Bundle();
        args.putInt("Orientation", orientation);
        args.putInt("Width", containerLayout.getMeasuredWidth());
        args.putInt("Height", containerLayout.getMeasuredHeight());
        args.putInt("Top", containerLayout.getTop());
        args.putInt("Bottom", containerLayout.getBottom());
        args.putInt("Left", containerLayout.getLeft());
        args.putInt("Right", containerLayout.getRight());

        uiFragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();

        fm.beginTransaction()
                .replace(ViewIds.uiContainer, uiFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Run by showHintRunnable to put the placement hint back after a delayed front message.
     */
    private void showQualityHint() {
        showMessage(true, ReaderCore.getInstance().getLocalizedString(
                this,
                localization,
                ResourceIds.hintPlaceDocument));
    }

    /**
     * The icon shows the current mode, "max" or any other.
     */
    private Drawable getOverlayDrawable(String overlayMode) {
        return overlayMode.equals("max")
                ? UiCustomization.getOverlayMaxIcon(this)
                : UiCustomization.getOverlayMinIcon(this);
    }

    /**
     * Posted one second after a document warning to put the frame back in the normal color.
     */
    private final Runnable refreshOverlayRunnable =
            new Runnable() {
                @Override
                public void run() {
                    uiFragment.updateFrame(
                            overlayMode,
                            UiCustomization.getFrameColor());
                }
            };

    /**
     * Shows or hides the capture button. Before the UI fragment exists nothing happens.
     */
    private void setOverlayEnabled(boolean enabled) {
        if (uiFragment == null) {
            return;
        }

        uiFragment.setCaptureButtonVisible(enabled);
    }
}
