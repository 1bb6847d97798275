/*
 * Plain public settings with defaults. Only getProcessParams has logic: it returns the core
 * singleton's shared ProcessParams rather than its own, so changes made through it reach the core.
 */
package com.ralnevio.documentreader.api;

/**
 * What the app configures for a capture: the screen settings that {@link settings.SettingsParser} reads, the image
 * quality of images sent to the server, and the server's address.
 */
public class ReaderConfig {

    /** 0 follows the device; 1 portrait, 2 landscape, 3 reverse portrait, 4 reverse landscape. */
    public int orientation = 0;
    /** Seconds a capture may take before the help hint shows; 0 means no limit. */
    public double timeout = 0;
    /**
     * Feature detection, the torch and single-page-only mode are all off by default.
     */
    public boolean detectFeatures = false;
    public boolean useTorch = false;
    public boolean singlePageOnly = false;
    /** JPEG quality of the images sent to the server. */
    public int imageQuality = 90;
    /** The document web service (a setting; the start points it at this machine). */
    public String serverUrl = "http://127.0.0.1:8080/process";

    /** The process params are the core's: one storage for the scenario and the flags. */
    public ProcessParams getProcessParams() {
        // Every ReaderConfig returns the same ProcessParams object, because it comes from the
        // singleton.
        return ReaderCore.getInstance().getParams();
    }
}
