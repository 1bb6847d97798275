package com.ralnevio.documentreader.api;

/**
 * How a capture's frames are recorded.
 */
public class VideoConfig {

    /** Frames after this many are not recorded. */
    public int maxFrames = 600;
}
