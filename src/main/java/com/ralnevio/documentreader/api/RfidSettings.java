/*
 * Holds the RFID screen's choices as process-wide statics, so a value set once stays for every
 * later read until it is set again. The helpers combine these flags with a BLEWrapper: the
 * external reader counts as used only when its mode is on and a device is given.
 */
package com.ralnevio.documentreader.api;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

/**
 * The RFID screen's settings, set by the app. Defaults: the phone's NFC, skip shown, orientation left as it is.
 */
public final class RfidSettings {
    /** Configuration.ORIENTATION_PORTRAIT (1), ORIENTATION_LANDSCAPE (2), ORIENTATION_SQUARE (3) or 4
     * (both landscape); any other value leaves the orientation unchanged. */
    public static int orientation = 0;
    public static boolean skipEnabled = true;
    /** Read through the external BLE reader (ReaderCore.bleDevice) instead of the phone's NFC. */
    public static boolean externalReaderMode = false;

    /**
     * Only static members; the class is never instantiated.
     */
    private RfidSettings() {
    }

    public static int getOrientation() {
        return orientation;
    }

    public static boolean isSkipEnabled() {
        return skipEnabled;
    }

    public static boolean isExternalReaderMode() {
        return externalReaderMode;
    }

    /** The phone's NFC is not used in external-reader mode. */
    public static boolean isNativeNfcDisabled() {
        return externalReaderMode;
    }

    public static boolean isExternalReaderUsed(BLEWrapper device) {
        // A null device means the phone's NFC is used, even in external-reader mode.
        return externalReaderMode && device != null;
    }

    /** The battery level is read on connection until it is known. */
    public static boolean needsBatteryRead(BLEWrapper device) {
        // A negative battery value means it is not known yet; device must not be null.
        return device.getBatteryValue() < 0;
    }

    /** Whether the BLE device API is part of the build. */
    public static boolean isBtApiPresent() {
        try {
            // Throws ClassNotFoundException when the BLE classes are not in the build, which gives
            // false.
            Class.forName("com.ralnevio.documentreader.api.ble.BLEWrapper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
