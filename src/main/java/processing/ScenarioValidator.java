/*
 * Checks two things before an on-device capture: the completion callback is not null, and the
 * scenario in the shared core params is not null, empty or only whitespace.
 */
package processing;

import com.ralnevio.documentreader.api.ReaderCore;

import callbacks.CompletionCallback;

/**
 * An on-device capture needs a scenario to run and an app callback to hand its result to.
 */
public final class ScenarioValidator {

    private ScenarioValidator() {
    }

    public static boolean isValid(CompletionCallback completion) {
        String scenario = ReaderCore.getInstance().getParams().getScenario();
        return completion != null && scenario != null && !scenario.trim().isEmpty();
    }
}
