/*
 * A callback contract that follows a torch from search and connection through each flash sequence
 * to its end or an error, adding these steps to the BleCallback events it inherits.
 */
package torch;

import android.bluetooth.BluetoothDevice;

import callback.BleCallback;

/**
 * Events of an external UV/IR torch: its connection (shared with the BLE reader's {@link BleCallback}) and its
 * flash sequence. Delivered on the main thread.
 */
public interface TorchEventListener extends BleCallback {

    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceSearching();

    void onStartFlashingWithDelay();

    void onDeviceReady();

    void onStartFlashing();

    void onError(BluetoothDevice device, String message, int errorCode);

    void onStopFlashingWithDelay();

    void onStopBeforeFinishFlashing();
}
