package com.ralnevio.documentreader.api;

/**
 * Settings of one chip read.
 */
public class RfidConfig {
    /** Milliseconds a read may take before it ends as timed out. */
    public long timeout = 30000;
}
