/*
 * Returns a new list of the result's encoded images, empty when it has none, so callers can change
 * it without touching the result.
 */
package processing;

import java.util.ArrayList;
import java.util.List;

import model.RecognitionResults;

/**
 * The images a result carries, as the encoded strings sent to the server.
 */
public final class ResultImages {

    private ResultImages() {
    }

    public static List<String> extract(RecognitionResults results) {
        return results.images == null ? new ArrayList<>() : new ArrayList<>(results.images);
    }
}
