/*
 * Classifies earlier recognition results by whether they carry any text fields.
 */
package scenario;

import model.RecognitionResults;

public final class ScenarioUtils {
    /** The document was read optically before: its text is known. */
    public static final int TYPE_OCR = 2;
    public static final int TYPE_UNKNOWN = 0;

    private ScenarioUtils() {
    }

    public static int getScenarioType(RecognitionResults scenario) {
        // Null results, a null text result or an empty field list all give TYPE_UNKNOWN; one field
        // or more gives TYPE_OCR.
        return scenario != null && scenario.textResult != null && !scenario.textResult.fields.isEmpty()
                ? TYPE_OCR : TYPE_UNKNOWN;
    }
}
