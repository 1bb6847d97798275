/*
 * Gives every torch event an empty body on top of the BLE adapter's empty events. A listener
 * subclasses it and overrides only what it handles; nothing is stored and no event has a default
 * effect.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

import adapter.BleEventAdapter;
import torch.TorchEventListener;

/**
 * A {@link TorchEventListener} that ignores every event; listeners override what they need.
 */
public class TorchEventAdapter extends BleEventAdapter implements TorchEventListener {

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceSearching() {
    }

    @Override
    public void onStartFlashingWithDelay() {
    }

    @Override
    public void onDeviceReady() {
    }

    @Override
    public void onStartFlashing() {
    }

    /**
     * Errors are dropped as well, so a listener that must react to failures overrides this.
     */
    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
    }

    @Override
    public void onStopFlashingWithDelay() {
    }

    @Override
    public void onStopBeforeFinishFlashing() {
    }
}
