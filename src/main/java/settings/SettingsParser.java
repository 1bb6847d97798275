/*
 * Builds a fresh ReaderSettings on every call by copying each option straight across without
 * checking it; only the scenario is changed on the way.
 */
package settings;

import com.ralnevio.documentreader.api.ReaderConfig;

import model.ReaderSettings;

/**
 * Reads the settings of one capture from the app's config.
 */
public final class SettingsParser {

    private SettingsParser() {
    }

    public static ReaderSettings parse(ReaderConfig config) {
        ReaderSettings settings = new ReaderSettings();
        settings.orientation = config.orientation;
        settings.timeout = config.timeout;
        settings.detectFeatures = config.detectFeatures;
        settings.useTorch = config.useTorch;
        settings.singlePageOnly = config.singlePageOnly;
        String scenario = config.getProcessParams().getScenario();
        // A null scenario is stored as an empty string, so settings.scenario is never null.
        settings.scenario = scenario != null ? scenario : "";
        return settings;
    }
}
