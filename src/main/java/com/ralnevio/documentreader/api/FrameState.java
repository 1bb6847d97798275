/*
 * Mutable flags and frame slots shared by the capture screen. It has no logic of its own, so the
 * code that uses it must keep the flags and frames consistent.
 */
package com.ralnevio.documentreader.api;

/**
 * The capture screen's frame bookkeeping: which frames are held, and what the frame flow may do next.
 */
class FrameState {

    int skippedFrames = 0;
    /** The focus and device-moving checks; off while the torch flashes. */
    boolean checksEnabled = true;
    boolean locked;
    /**
     * These two are volatile, so a write on one thread is seen by reads on another without
     * locking.
     */
    volatile CaptureFrame lastFrame;
    volatile CaptureFrame currentFrame;
    CaptureFrame mainFrame;
    CaptureFrame uvFrame0;
    CaptureFrame uvFrame1;
    CaptureFrame whiteFrame;
    CaptureFrame extraFrame;
    CaptureFrame irLeftFrame;
    CaptureFrame irRightFrame;
    /**
     * Ready flags for the UV and white frames of a set, kept apart from the frame slots that hold
     * them.
     */
    boolean firstUvReady;
    boolean secondUvReady;
    boolean whiteReady;
    /** Ready from the start; onPause clears it and onResume sets it again unless the BLE search dialog shows. */
    volatile boolean recognitionReady = true;
    boolean processing;
    boolean manualCapture;
    /** Nothing else sets it true: frames and pictures reach the core until it is cleared. */
    boolean sendToCore = true;
}
