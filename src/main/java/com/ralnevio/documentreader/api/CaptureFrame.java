/*
 * Bundles one camera frame's pixel buffer with its image params, exposure, page index and
 * rotation, so they travel together to recognition. It only stores what the setters are given.
 */
package com.ralnevio.documentreader.api;

import java.nio.ByteBuffer;

import params.ImageParams;

/**
 * A camera frame held for recognition, with its params.
 */
public class CaptureFrame {

    /**
     * The buffer reference as it was set, not a copy, so writes made to it elsewhere are seen
     * here.
     */
    private ByteBuffer buffer;
    private ImageParams params;
    private int exposure;
    private int pageIndex;
    private int rotation;

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ImageParams getParams() {
        return params;
    }

    public void setParams(ImageParams params) {
        this.params = params;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** Quarter turns from the sensor to the screen. */
    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
