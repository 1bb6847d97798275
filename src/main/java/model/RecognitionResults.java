package model;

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
        for (TextField field : textResult.fields) {
            if (field.fieldType == fieldType && !field.values.isEmpty()) {
                return field.values.get(0).value;
            }
        }
        return null;
    }
}
