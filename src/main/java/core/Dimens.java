/*
 * A single static, non-final field holding the focus frame stroke's resource ID.
 */
package core;

import com.ralnevio.documentreader.api.R;

/**
 * Dimension resource identifiers of the capture screen.
 */
public abstract class Dimens {

    public static int focusFrameStroke = R.dimen.focus_frame_stroke;
}
