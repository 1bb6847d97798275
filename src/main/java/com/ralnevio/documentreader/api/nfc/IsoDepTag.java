/*
 * Adapts android's IsoDep to IUniversalNfcTag and passes APDUs through unchanged.
 */
package com.ralnevio.documentreader.api.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * A chip on the phone's NFC.
 */
public class IsoDepTag implements IUniversalNfcTag {
    private final IsoDep isoDep;

    public IsoDepTag(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void connect() throws IOException {
        // Connects only when not yet connected, so connect may be called on a tag that is already
        // connected.
        if (!isoDep.isConnected()) {
            isoDep.connect();
        }
    }

    @Override
    public byte[] transceive(byte[] apdu) throws IOException {
        return isoDep.transceive(apdu);
    }

    @Override
    public void close() {
        // A failing close is dropped, so close never throws.
        try {
            isoDep.close();
        } catch (IOException ignored) {
            // the tag is gone already
        }
    }
}
