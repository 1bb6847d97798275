/*
 * A holder that cannot be instantiated, with one pure switch from orientation code to degrees.
 */
package rotation;

/**
 * The screen orientations of the capture screen (0 portrait, 1 and 2 landscape) as angles.
 */
public final class RotationUtils {

    private RotationUtils() {
    }

    /** The inverse of the screen's angle mapping: 0 gives 0, 1 gives 90, 2 gives 270. */
    public static int toDegrees(int orientation) {
        switch (orientation) {
            case 1:
                return 90;
            case 2:
                return 270;
            // Any code other than 1 or 2, including negative or out-of-range ones, gives 0, as
            // portrait does.
            default:
                return 0;
        }
    }
}
