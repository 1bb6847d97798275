/*
 * Holds the optional-function flags; isUVTorchUsed simply returns uvTorchEnable, which defaults to
 * false.
 */
package com.ralnevio.documentreader.api;

/**
 * Optional functions the app turned on.
 */
public class Functionality {
    public boolean uvTorchEnable;

    public boolean isUVTorchUsed() {
        return uvTorchEnable;
    }
}
