package com.ralnevio.documentreader.api.ble;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import callback.BleCallback;

/**
 * Stand-in for the external BLE chip reader (a device). Its creator gives it the battery level and the document
 * chip lying on it (or null). Each command is answered through the registered callbacks, posted to the main
 * thread: connect → onDeviceConnected, readBatteryLevel → onBatteryValueReceived, requestMaxMtu → onMtuChanged,
 * startPolling → onCardStatusChanged (card present), powerOff → onParametersResponse (the reader reports its
 * parameters after each power-off), powerOn → onReceivedATRResponse. APDUs pass to the powered chip.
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

    // the UV/IR torch side of the device; its flash sequence is not modelled here

    private volatile boolean flashing;

    /** As BluetoothProfile: 0 disconnected, 2 connected. */
    public int getConnectionState() {
        return connected ? 2 : 0;
    }

    public boolean isFlashing() {
        return flashing;
    }

    public boolean isCommandWriting() {
        return false;
    }

    public void requestFlashing() {
        flashing = connected;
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
        flashing = false;
    }
}
