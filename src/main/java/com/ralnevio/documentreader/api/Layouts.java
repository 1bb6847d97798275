/*
 * Holds the capture screen's layout resource id in a static field that code may reassign.
 */
package com.ralnevio.documentreader.api;

/**
 * Layout resource identifiers of the capture screen.
 */
public abstract class Layouts {

    public static int captureActivity = R.layout.capture_activity;
}
