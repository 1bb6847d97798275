/*
 * Every BleCallback report has an empty body, so a subclass inherits a no-op for each report it
 * does not override and that report is dropped silently. A method later added to BleCallback needs
 * an empty body here too, or this class stops compiling.
 */
package adapter;

import android.bluetooth.BluetoothDevice;

import callback.BleCallback;

/**
 * A BleCallback that ignores every report; subclasses override the ones they handle.
 */
public class BleEventAdapter implements BleCallback {
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceStopSearching() {
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
    }

    @Override
    public void onBatteryValueReceived(int level) {
    }

    @Override
    public void onMtuChanged(int mtu) {
    }

    @Override
    public void onCardStatusChanged(byte[] status, boolean isCardExist) {
    }

    @Override
    public void onParametersResponse(byte[] data) {
    }

    @Override
    public void onReceivedATRResponse(byte[] data) {
    }
}
