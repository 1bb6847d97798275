/*
 * Mutable set of recognition settings read by ReaderCore. The boxed flipRequired and
 * multipageProcessing may be null, and the core reads null as false.
 */
package com.ralnevio.documentreader.api;

import params.DetectedFeature;

/**
 * The parameters a recognition runs with. The field {@code scenario} and {@link #getScenario()}/{@link
 * #setScenario(String)} are one storage.
 */
public class ProcessParams {

    public String scenario;
    /** When set, a still picture is recognised with this scenario instead. */
    public String captureScenario;
    /**
     * Read through isManualCropEnabled; when true, the core keeps each finished result's source
     * image so it can be cropped.
     */
    public boolean manualCrop;
    public FrameSettings frameSettings = new FrameSettings();
    /** The document corners found in the last frame, sent along with it. */
    public DetectedFeature[] detectedFeatures;
    public Boolean flipRequired;
    public Boolean multipageProcessing;

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public boolean isManualCropEnabled() {
        return manualCrop;
    }
}
