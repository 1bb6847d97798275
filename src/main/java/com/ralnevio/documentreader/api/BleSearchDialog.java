/*
 * A plain alert dialog with the connecting message, which the screen itself must dismiss.
 */
package com.ralnevio.documentreader.api;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shown while the external BLE device is searched for and connected.
 */
public class BleSearchDialog extends AlertDialog {
    public BleSearchDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.ble_connecting));
        // Back presses and outside taps cannot close it; only a dismiss() call from the screen's
        // BLE handling does.
        setCancelable(false);
    }

    public boolean isVisible() {
        return isShowing();
    }
}
