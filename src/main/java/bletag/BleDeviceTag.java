/*
 * Adapts the external BLE reader to IUniversalNfcTag. connect only checks that the card is present
 * and the reader connected, and transceive forwards each APDU to the reader unchanged. The removed
 * flag only ever goes one way: once onCardRemoved sets it, every later connect or transceive
 * throws TagLostException.
 */
package bletag;

import android.nfc.TagLostException;

import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import java.io.IOException;

/**
 * The chip on the external BLE reader: its APDUs go through the reader.
 */
public class BleDeviceTag implements IUniversalNfcTag {
    private final BLEWrapper device;
    /**
     * Volatile, so a removal set on one thread is seen by a connect or transceive running on
     * another.
     */
    private volatile boolean removed;

    public BleDeviceTag(BLEWrapper device) {
        this.device = device;
    }

    /** The reader reported the card gone: this tag answers no more. */
    public void onCardRemoved() {
        removed = true;
    }

    @Override
    public void connect() throws IOException {
        if (removed || !device.isConnected()) {
            throw new TagLostException("Card is not on the reader");
        }
    }

    @Override
    public byte[] transceive(byte[] apdu) throws IOException {
        if (removed) {
            throw new TagLostException("Card was removed from the reader");
        }
        // Unlike connect, this checks only the removed flag before forwarding.
        return device.transceive(apdu);
    }

    @Override
    public void close() {
    }
}
