/*
 * A plain mutable holder whose geometry fields are filled from the server's documents entries;
 * still keeps -1 unless set elsewhere.
 */
package model;

import android.graphics.Point;

/**
 * Where a document lies in a frame: its tilt in degrees, the share of the frame it covers in percent, its centre
 * and its width to height ratio, in frame pixels.
 */
public class DocumentPosition {

    public double angle;
    public int area;
    public Point center;
    public double aspectRatio;
    /** Whether the document lies still: 1 yes, 0 not yet, -1 not checked. */
    public int still = -1;
}
