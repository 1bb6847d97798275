/*
 * The mutable result of one recognition, partly filled by OnlineProcessor's parser and queried
 * through small lookups. getStringValue takes the first matching text field that has a value, and
 * getQualityStatus reads the still flag of one found document. Status and Details only wrap the
 * count of pages processed.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * What was read from a document.
 */
public class RecognitionResults {
    public TextResult textResult;

    /**
     * The first value of the first text field of this type, or null.
     */
    public String getStringValue(int fieldType) {
        if (textResult == null) {
            return null;
        }
        // Fields with no values are skipped, so a later field of the same type can still answer.
        // Example: type 5 with no values, then type 5 with "X", gives "X".
        for (TextField field : textResult.fields) {
            if (field.fieldType == fieldType && !field.values.isEmpty()) {
                return field.values.get(0).value;
            }
        }
        return null;
    }

    /** The images a capture keeps for the server, encoded; null when there are none. */
    public List<String> images;
    /** Where the document lies in the image recognised. */
    public DocumentPosition position;
    public String sessionId;
    public int elapsedTime;
    public int rotatedPagesCount;
    public boolean documentDetected;
    /** One entry per document found; empty when none was found. */
    public List<DocumentPosition> documentPositions = new ArrayList<>();
    public final Status status = new Status();
    /** Not 0 when the document has more pages to capture. */
    public int morePagesAvailable;

    /** A quality check of one document: check 0 is whether it lies still. 1 passed, 0 failed, -1 not checked. */
    public int getQualityStatus(int check, int light, int documentIndex) {
        // Any check other than 0, or an index outside documentPositions, answers -1 (not checked).
        if (check != 0 || documentIndex < 0 || documentIndex >= documentPositions.size()) {
            return -1;
        }
        return documentPositions.get(documentIndex).still;
    }

    public static class Status {
        private final Details details = new Details();

        public Details getDetails() {
            return details;
        }
    }

    public static class Details {
        public int pagesProcessed;

        public int getPagesProcessed() {
            return pagesProcessed;
        }
    }
}
