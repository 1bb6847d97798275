/*
 * Lets the chip-reading code send APDUs the same way, whether the phone's NFC or an external
 * reader carries them.
 */
package com.ralnevio.documentreader.api.nfc;

import java.io.IOException;

/**
 * A contactless chip the reader talks to with APDUs, through the phone's NFC or an external reader.
 */
public interface IUniversalNfcTag {
    void connect() throws IOException;

    /** Sends a command APDU and returns the answer, status word last. */
    byte[] transceive(byte[] apdu) throws IOException;

    void close();
}
