/*
 * Lists what the external reader reports: connection and search changes, link loss, battery level,
 * MTU, card presence, and raw parameter and ATR bytes. Implementers get these events through
 * BLEWrapper's callback list.
 */
package callback;

import android.bluetooth.BluetoothDevice;

/**
 * What the external BLE reader reports. BLEWrapper calls every registered callback on the main thread.
 */
public interface BleCallback {
    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onDeviceStopSearching();

    void onLinkLossOccurred(BluetoothDevice device);

    void onBatteryValueReceived(int level);

    void onMtuChanged(int mtu);

    /**
     * isCardExist gives presence directly, and status carries the raw bytes it came with.
     */
    void onCardStatusChanged(byte[] status, boolean isCardExist);

    void onParametersResponse(byte[] data);

    void onReceivedATRResponse(byte[] data);
}
