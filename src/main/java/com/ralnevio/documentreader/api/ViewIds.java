/*
 * Holds the R.id values of the capture screen's containers and buttons in public static fields.
 * Code that finds views through these fields gets whatever id was last assigned, which is the
 * layout's id by default.
 */
package com.ralnevio.documentreader.api;

/**
 * View identifiers of the capture screen and its overlay.
 */
public abstract class ViewIds {

    public static int uiContainer = R.id.uiContainer;
    public static int cameraContainer = R.id.cameraContainer;
    public static int background = R.id.background;

    public static int processButton = R.id.processButton;
    public static int switchCameraButton = R.id.switchCameraButton;
    public static int captureButton = R.id.captureButton;
    public static int closeButton = R.id.closeButton;
    public static int torchButton = R.id.torchButton;
    public static int overlayButton = R.id.overlayButton;
}
