/*
 * Singleton that drops the last results and the known document from the DocumentReader instance,
 * so a later read starts without them.
 */
package com.ralnevio.documentreader.api;

/**
 * Clears what the reader holds of the last document.
 */
public class ReaderCleaner {
    private static final ReaderCleaner INSTANCE = new ReaderCleaner();

    public static ReaderCleaner getInstance() {
        return INSTANCE;
    }

    public void clear() {
        DocumentReader reader = DocumentReader.getInstance();
        reader.results = null;
        reader.scenario = null;
    }
}
