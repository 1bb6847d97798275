package com.ralnevio.documentreader.api.ble;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import callback.BleCallback;
import torch.TorchEventListener;

/**
 * Stand-in for the external BLE chip reader (a device). Its creator gives it the battery level and the document
 * chip lying on it (or null). Each command is answered through the registered callbacks, posted to the main
 * thread: connect → onDeviceConnected, readBatteryLevel → onBatteryValueReceived, requestMaxMtu → onMtuChanged,
 * startPolling → onCardStatusChanged (card present), powerOff → onParametersResponse (the reader reports its
 * parameters after each power-off), powerOn → onReceivedATRResponse. APDUs pass to the powered chip.
 * As the UV/IR torch it answers the torch commands through the torch listeners (see its torch part).
 */
public class BLEWrapper {
    private static final int MAX_MTU = 512;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BleCallback> callbacks = new CopyOnWriteArrayList<>();
    private final DocumentChip chip;
    private final int batteryLevel;
    private volatile boolean connected;
    private volatile boolean powered;
    private boolean polling;
    private int battery = -1;
    private int mtu = 23;

    public BLEWrapper(int batteryLevel, DocumentChip chip) {
        this.batteryLevel = batteryLevel;
        this.chip = chip;
    }

    public void addCallback(BleCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(BleCallback callback) {
        callbacks.remove(callback);
    }

    public void connect() {
        if (searchTorch()) {
            return;
        }
        main.post(() -> {
            connected = true;
            for (BleCallback callback : callbacks) {
                callback.onDeviceConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /** -1 until read. */
    public int getBatteryValue() {
        return battery;
    }

    public void readBatteryLevel() {
        main.post(() -> {
            battery = batteryLevel;
            for (BleCallback callback : callbacks) {
                callback.onBatteryValueReceived(battery);
            }
        });
    }

    public boolean isMtuValueMax() {
        return mtu == MAX_MTU;
    }

    public void requestMaxMtu() {
        main.post(() -> {
            mtu = MAX_MTU;
            for (BleCallback callback : callbacks) {
                callback.onMtuChanged(mtu);
            }
        });
    }

    public void startPolling() {
        polling = true;
        main.post(() -> {
            if (polling && chip != null && chip.isPresent()) {
                for (BleCallback callback : callbacks) {
                    callback.onCardStatusChanged(new byte[]{0x01}, true);
                }
            }
        });
    }

    public void stopPolling() {
        polling = false;
    }

    public boolean isPolling() {
        return polling;
    }

    public void powerOff() {
        powered = false;
        main.post(() -> {
            byte[] parameters = {(byte) (mtu >> 8), (byte) mtu};
            for (BleCallback callback : callbacks) {
                callback.onParametersResponse(parameters);
            }
        });
    }

    public void powerOn() {
        main.post(() -> {
            if (chip == null || !chip.isPresent()) {
                return;
            }
            powered = true;
            byte[] atr = chip.powerOn();
            for (BleCallback callback : callbacks) {
                callback.onReceivedATRResponse(atr);
            }
        });
    }

    /** Sends an APDU to the chip on the reader and returns its answer. */
    public byte[] transceive(byte[] apdu) throws IOException {
        if (!connected || !powered || chip == null) {
            throw new IOException("No powered card on the reader");
        }
        return chip.transceive(apdu);
    }

    // the UV/IR torch side of the device. Its search starts, it is found (connecting) and connected, a step apart;
    // connected, it knows its battery level. A flash lights UV, then white, telling each step to the torch listeners
    // a step apart: the flash starts; UV is lit (first UV frame); UV ends soon (second UV frame); UV is off (white).

    /** How long each step of the connection and of a flash takes, in ms. */
    public static final long CONNECTION_STEP_MS = 500, FLASH_STEP_MS = 200;

    private volatile boolean connecting;
    private volatile boolean flashing;
    private volatile boolean commandWriting;
    /** Counts flashes and disconnects: a step of an earlier flash does nothing. */
    private int flashRun;

    private void toTorch(Consumer<TorchEventListener> event) {
        for (BleCallback callback : callbacks) {
            if (callback instanceof TorchEventListener) {
                event.accept((TorchEventListener) callback);
            }
        }
    }

    /** A torch listener waits for the device: it is searched for, found and connected. False for a reader. */
    private boolean searchTorch() {
        if (connected || connecting || callbacks.stream().noneMatch(c -> c instanceof TorchEventListener)) {
            return false;
        }
        connecting = true;
        main.postDelayed(() -> toTorch(TorchEventListener::onDeviceSearching), CONNECTION_STEP_MS);
        main.postDelayed(() -> toTorch(listener -> listener.onDeviceConnecting(null)), 2 * CONNECTION_STEP_MS);
        main.postDelayed(() -> {
            connecting = false;
            connected = true;
            battery = batteryLevel;
            for (BleCallback callback : callbacks) {
                callback.onDeviceConnected(null);
            }
        }, 3 * CONNECTION_STEP_MS);
        return true;
    }

    /** As BluetoothProfile: 0 disconnected, 1 connecting, 2 connected. */
    public int getConnectionState() {
        return connected ? 2 : connecting ? 1 : 0;
    }

    public boolean isFlashing() {
        return flashing;
    }

    public boolean isCommandWriting() {
        return commandWriting;
    }

    private void flashStep(int run, long delay, Runnable step) {
        main.postDelayed(() -> {
            if (run == flashRun) {
                step.run();
            }
        }, delay);
    }

    public void requestFlashing() {
        if (!connected) {
            return;
        }
        int run = ++flashRun;
        commandWriting = true;
        flashStep(run, 0, () -> {
            commandWriting = false;
            flashing = true;
            toTorch(TorchEventListener::onStartFlashing);
        });
        flashStep(run, FLASH_STEP_MS, () -> toTorch(TorchEventListener::onStartFlashingWithDelay));
        flashStep(run, 2 * FLASH_STEP_MS, () -> toTorch(TorchEventListener::onStopBeforeFinishFlashing));
        flashStep(run, 3 * FLASH_STEP_MS, () -> {
            flashing = false;
            toTorch(TorchEventListener::onStopFlashingWithDelay);
        });
    }

    public void requestFlashingLeftIR() {
        flashing = connected;
    }

    public void requestFlashingRightIR() {
        flashing = connected;
    }

    public void requestFlashingFullIR() {
        flashing = connected;
    }

    public void requestTurnOffAll() {
        flashRun++;
        commandWriting = false;
        flashing = false;
    }

    /** The torch is switched off (linkLost false) or goes out of range: the connection ends. */
    public void drop(boolean linkLost) {
        requestTurnOffAll();
        connected = false;
        battery = -1;
        main.post(() -> {
            for (BleCallback callback : callbacks) {
                if (linkLost) {
                    callback.onLinkLossOccurred(null);
                } else {
                    callback.onDeviceDisconnected(null);
                }
            }
        });
    }
}
