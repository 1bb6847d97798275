/*
 * Masks the system Resources' uiMode down to its night bits and needs no Context; both
 * UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED give false.
 */
package util;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether the device is in night mode. */
    public static boolean isNightMode() {
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
