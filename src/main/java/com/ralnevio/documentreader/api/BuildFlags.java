/*
 * Holds process-wide switches as mutable static fields; the class cannot be instantiated.
 */
package com.ralnevio.documentreader.api;

/**
 * Build-time switches.
 */
public final class BuildFlags {
    /** Treats every failed chip read as retryable. */
    public static boolean forceRetry = false;

    private BuildFlags() {
    }
}
