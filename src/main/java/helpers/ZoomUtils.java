/*
 * Pinch-zoom arithmetic for the camera, with no state of its own.
 */
package helpers;

import core.CameraFragment;

/**
 * Pinch zoom.
 */
public final class ZoomUtils {

    private ZoomUtils() {
    }

    /** The zoom after a pinch step, kept between 1 and the camera's maximum. */
    public static float calculateZoom(CameraFragment fragment, float scaleFactor) {
        // Example: zoom 2, factor 1.5, maximum 4 gives 3; zoom 2, factor 0.3 gives 0.6, raised to
        // 1.
        return Math.max(1f, Math.min(fragment.getMaxZoom(), fragment.getZoom() * scaleFactor));
    }
}
