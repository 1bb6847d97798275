/*
 * A plain mutable holder with public fields and no logic; each field keeps its Java default until
 * set.
 */
package model;

/**
 * The capture settings in effect for one screen, read from the app's config by {@link settings.SettingsParser}.
 */
public class ReaderSettings {

    public int orientation;
    /** Seconds; 0 means no limit. */
    public double timeout;
    public boolean detectFeatures;
    public boolean useTorch;
    public boolean singlePageOnly;
    public String scenario;
}
