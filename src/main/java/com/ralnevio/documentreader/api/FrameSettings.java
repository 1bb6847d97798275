package com.ralnevio.documentreader.api;

/**
 * The shape of the document frame the overlay draws outside "max" mode.
 */
public class FrameSettings {

    /** Width to height of the document; 1.586 is an ID card. */
    public float aspectRatio = 1.586f;
}
