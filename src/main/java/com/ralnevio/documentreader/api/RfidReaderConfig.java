/*
 * Bundles the app's completion callback with a chip-read config that starts at RfidConfig's
 * defaults.
 */
package com.ralnevio.documentreader.api;

import callbacks.CompletionCallback;

/**
 * What the app sets for a chip read.
 */
public class RfidReaderConfig {
    public CompletionCallback completionCallback;
    public RfidConfig rfidConfig = new RfidConfig();
}
