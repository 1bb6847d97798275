/*
 * An immutable point with a corner type, set once by the constructor and read through public final
 * fields.
 */
package params;

/**
 * A point found in a frame, in frame pixels; {@code type} tells which corner of the document it is (0 top left,
 * 1 top right, 2 bottom right, 3 bottom left).
 */
public class DetectedFeature {

    public final int type;
    public final int x;
    public final int y;

    public DetectedFeature(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }
}
