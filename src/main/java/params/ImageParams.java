/*
 * A mutable bundle of per-image data passed along with the image bytes; callers set the public
 * fields directly and nothing is checked. The boxed iso and exposureTime can stay null, unlike the
 * primitive fields, which start at 0 or false.
 */
package params;

import android.graphics.Rect;

import model.DocumentPosition;

/**
 * What the core needs to know about one image besides its bytes.
 */
public class ImageParams {

    public int width;
    public int height;
    /** An {@link android.graphics.ImageFormat} code, or 254 for a decoded bitmap. */
    public int imageType;
    public int light;
    public int bitmapMode;
    public boolean inputReady;
    public int format;
    public Integer iso;
    public Float exposureTime;
    public DocumentPosition position;
    public int angle;
    public boolean chameleonFrame;
    public boolean bleFrame;
    /** 0 portrait, 1 and 2 the two landscape orientations. */
    public int orientation;
    /** The part of the image inside the overlay's frame, in image pixels; null for the whole image. */
    public Rect crop;
}
