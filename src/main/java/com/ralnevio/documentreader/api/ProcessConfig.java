/*
 * Holds the keepLoaded flag, true by default, behind a getter.
 */
package com.ralnevio.documentreader.api;

/**
 * How the recognition core is kept between captures.
 */
public class ProcessConfig {

    /** When true the core stays loaded after an orientation change. */
    public boolean keepLoaded = true;

    public boolean isKeepLoaded() {
        return keepLoaded;
    }
}
