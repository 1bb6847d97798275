package com.ralnevio.documentreader.api;

/**
 * How a camera focuses.
 */
public class CameraMode {

    /** Continuous focus when true, focus on request otherwise. */
    public boolean continuousFocus = true;
}
