/*
 * Both fields are static and not final, so each resource ID can be reassigned.
 */
package core;

import com.ralnevio.documentreader.api.R;

/**
 * Colour resource identifiers of the capture screen.
 */
public abstract class Colors {

    public static int focusSuccess = R.color.focus_success;
    public static int focusFailure = R.color.focus_failure;
}
