/*
 * Gives each reading screen a shared lifecycle around the external BLE device held by ReaderCore.
 * onCreate fetches that device and runs the requirement and permission checks, and finishes the
 * screen if either fails. onResume registers the screen's callbacks, then resumes reading at once
 * or shows the search dialog and connects; the connection callback calls resumeReading only for
 * the first connection. onPause unregisters, and onDestroy is done with the device. Subclasses
 * override the empty hooks, and the capture half adds a recorder whose frames are sized by the
 * camera fragment.
 */
package com.ralnevio.documentreader.api;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.documentreader.api.ble.BLEWrapper;

import java.util.UUID;

import adapter.BleEventAdapter;
import callback.BleCallback;
import core.CameraFragment;
import torch.TorchEventListener;
import video.VideoRecorder;

/**
 * The lifecycle the library's screens share: the main-thread handler, the module whose strings they show, the
 * requirement check run on creation and the external BLE device (ReaderCore.bleDevice), connected on resume with
 * the search dialog shown meanwhile. Each pair of names (moduleName/localization, restarted/initFailed,
 * progressDialog/bleDialog) is one value under the names the two screens use.
 */
public class BaseReaderActivity extends FragmentActivity {
    /**
     * Bound to the main looper, so work posted through it runs on the UI thread whichever thread
     * posts it.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected String moduleName;
    protected String localization;
    /** Set when a requirement failed in onCreate; the screen is then finishing and sets up no views. */
    protected boolean restarted;
    protected boolean initFailed;
    protected BleSearchDialog progressDialog;
    protected BleSearchDialog bleDialog;
    protected BLEWrapper bleWrapper;
    /** Set once the device's first connection has been handed to resumeReading. */
    protected boolean connectedOnce;

    /**
     * Resumes reading only for the first connection after a resume or resetConnection. Later
     * reconnects reach the screen's own callbacks but not resumeReading.
     */
    private final BleCallback connectionCallback = new BleEventAdapter() {
        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            if (!connectedOnce) {
                resumeReading();
                connectedOnce = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both names get the package name, so either can be read for the same value.
        moduleName = localization = getPackageName();
        bleWrapper = ReaderCore.getInstance().bleDevice;
        // Short-circuits: when the requirements fail, checkPermissions is not run. The finishing
        // screen still passes through onDestroy, which calls completeUsingBleDevice.
        if (!checkRequirements() || !checkPermissions()) {
            restarted = initFailed = true;
            finish();
        }
    }

    /**
     * Registers the screen's BLE callback; resumes reading on a connected device or connects it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without a BLE device, no callback is registered, no dialog is shown and resumeReading is
        // not called from here.
        if (!hasBleDevice()) {
            return;
        }
        BleCallback callback = getBleCallback();
        if (callback != null) {
            bleWrapper.addCallback(callback);
        }
        TorchEventListener listener = getBleListener();
        if (listener != null) {
            bleWrapper.addCallback(listener);
        }
        // Added after the screen's callbacks, so a connection made while the dialog shows reaches
        // resumeReading through it.
        bleWrapper.addCallback(connectionCallback);
        // Already connected: reading resumes now, and connectedOnce stops the connection callback
        // from resuming it a second time.
        if (bleWrapper.isConnected()) {
            resumeReading();
            connectedOnce = true;
        } else {
            // The dialog is made once and kept across resumes. bleDialog names the same object, so
            // onBleStopped and isSearchingBleDevice act on it.
            if (progressDialog == null) {
                progressDialog = bleDialog = new BleSearchDialog(this);
            }
            progressDialog.show();
            bleWrapper.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null until onCreate has fetched the device. Otherwise this unregisters the connection
        // callback and the torch listener, so a paused screen does not resume reading.
        if (bleWrapper != null) {
            bleWrapper.removeCallback(connectionCallback);
            bleWrapper.removeCallback(getBleListener());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The screen has ended (a result, back or a failed check): it is done with the BLE device.
        completeUsingBleDevice();
    }

    protected boolean hasBleDevice() {
        return bleWrapper != null;
    }

    /** The device was lost: its next connection starts the reading chain again. */
    protected void resetConnection() {
        connectedOnce = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /** Shows the battery level (0-100) as the icon's fill; an unknown level (below 0) hides the icon. */
    protected void updateBatteryIcon(int level, ImageView view) {
        if (level < 0) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // Level drawables take levels from 0 to 10000, so a battery level of 45 becomes 4500.
        view.setImageLevel(level * 100);
    }

    /** Called once the BLE device is connected and the views exist. */
    protected void resumeReading() {
    }

    /** The screen is done with the BLE device. */
    protected void completeUsingBleDevice() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected BleCallback getBleCallback() {
        return null;
    }

    /** Run from onCreate; false ends the screen. */
    protected boolean checkRequirements() {
        return true;
    }

    protected boolean isUsingExternalReader() {
        return false;
    }

    public void applyProgressTint() {
    }

    public void onRequestCompleted(RequestResponseData responseData, boolean succeed, String tag) {
    }

    // capture

    protected CameraFragment cameraFragment;
    /** The screen orientation the recording runs in; -1 until it is known. */
    protected int recordingOrientation = -1;
    protected boolean recorderReady;
    protected VideoRecorder videoRecorder;
    /** Why the screen ended: 1 when the user closed it. */
    protected int finishReason;

    /** Run from onCreate beside checkRequirements; false ends the screen. */
    protected boolean checkPermissions() {
        return true;
    }

    /** Starts the recorder the screen has just made, in the recording orientation, under a session id. */
    protected void startRecorder() {
        if (videoRecorder != null) {
            // A session id that is already set is kept, so every recording in the session shares
            // it.
            if (ReaderCore.getInstance().sessionId == null) {
                ReaderCore.getInstance().sessionId = UUID.randomUUID();
            }
            videoRecorder.start(recordingOrientation);
        }
    }

    /** Ends the recording and lets the recorder go; safe to run more than once. */
    protected void releaseResources() {
        // Stops first, then drops the recorder; a second call finds it null and does nothing.
        stopRecording();
        videoRecorder = null;
    }

    /** Whether frames are captured with an external torch; the capture screen decides. */
    protected boolean isAutoCaptureEnabled() {
        return false;
    }

    /** The capture screen's torch listener, registered with the BLE device on resume like getBleCallback(). */
    protected TorchEventListener getBleListener() {
        return null;
    }

    /** The torch search or connection ended: the search dialog goes. */
    protected void onBleStopped() {
        if (bleDialog != null) {
            bleDialog.dismiss();
        }
    }

    protected boolean isSearchingBleDevice() {
        return bleDialog != null && bleDialog.isVisible();
    }

    protected void recordFrame(byte[] frame) {
        if (videoRecorder != null) {
            // Each frame is tagged with the camera fragment's current size, so cameraFragment must
            // be set whenever a recorder is.
            videoRecorder.addFrame(frame, cameraFragment.getFrameWidth(), cameraFragment.getFrameHeight());
        }
    }

    protected void stopRecording() {
        if (videoRecorder != null) {
            videoRecorder.stop();
        }
    }

    public void onDataReceived(RequestResponseData data, boolean success, String name) {
    }
}
