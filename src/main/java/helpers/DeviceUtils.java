/*
 * Matches Build.MODEL against comma-separated model lists, maps touch points into sensor
 * coordinates, decodes scaled bitmaps, rebuilds IR frames from NV21 and formats durations. All
 * methods are static and hold no state apart from the two public model lists, which isModelIn
 * reads on each call.
 */
package helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

/**
 * What kind of device the screen runs on, and image helpers.
 */
public final class DeviceUtils {

    /** Models of dedicated document-reading devices with a UV/IR torch and an IR camera. */
    public static String dedicatedModels = "";
    /** Models with a built-in UV/IR torch driven through {@link chameleon.ChameleonTorch}. */
    public static String chameleonModels = "";

    private DeviceUtils() {
    }

    private static boolean isModelIn(String models) {
        // The match is case-insensitive and whole-name: entries are lower-cased and trimmed, blank
        // ones are skipped, and a model only matches an entry equal to it.
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.ROOT);
        for (String name : models.toLowerCase(Locale.ROOT).split(","))
            if (!name.trim().isEmpty() && model.equals(name.trim()))
                return true;
        return false;
    }

    public static boolean isDedicatedDevice() {
        return isModelIn(dedicatedModels);
    }

    public static boolean isChameleonDevice() {
        return isModelIn(chameleonModels);
    }

    /**
     * A point in the preview view, in the screen's portrait orientation, as a point in the sensor's coordinates.
     */
    public static Point transformPoint(Point point, int sensorOrientation, int previewHeight, int previewWidth) {
        // Note the argument order, height before width. At 90 degrees with previewHeight 480,
        // (100, 50) becomes (50, 380); any angle but 90, 180 or 270 returns the same Point object.
        switch (sensorOrientation) {
            case 90:
                return new Point(point.y, previewHeight - point.x);
            case 180:
                return new Point(previewWidth - point.x, previewHeight - point.y);
            case 270:
                return new Point(previewWidth - point.y, point.x);
            default:
                return point;
        }
    }

    /** Decodes encoded image bytes, scaled down to about the given size; null when they are no image. */
    public static Bitmap decodeBitmap(byte[] bytes, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first pass only reads the image's size.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved image still covers the target: 4000 by 3000 for
        // a 1000 by 750 target goes 1, 2, 4 and stops, decoding 1000 by 750. A zero or negative
        // target decodes at full size.
        while (width > 0 && height > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * An IR frame of a colour camera (NV21) as the core takes it: the IR light shows in the sensor's red channel, so
     * the red channel (Y + 1.402 (V - 128)) becomes the luminance, and the colour planes are neutral.
     */
    public static byte[] convertIrImage(byte[] nv21, int width, int height) {
        byte[] out = Arrays.copyOf(nv21, nv21.length);
        int size = width * height;
        // A buffer shorter than a full NV21 frame comes back as an unchanged copy.
        if (nv21.length < size * 3 / 2)
            return out;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                // NV21 stores interleaved V and U after the luminance plane, one pair per
                // two-by-two block; row y / 2 and the even offset x & ~1 pick the block's V byte.
                int v = (nv21[size + y / 2 * width + (x & ~1)] & 0xFF) - 128;
                // Luminance 100 with V 160 gives 100 + 1.402 * 32 = 144.9, which is rounded to 145
                // and clamped to 0-255.
                int red = (int) Math.round((nv21[y * width + x] & 0xFF) + 1.402 * v);
                out[y * width + x] = (byte) Math.max(0, Math.min(255, red));
            }
        // 128 is zero chroma, leaving a grey image.
        Arrays.fill(out, size, out.length, (byte) 128);
        return out;
    }

    public static String formatNanos(long nanos) {
        // 2,500,000 becomes 2.5 ms and 999,999 stays 999999 ns; the root locale keeps the decimal
        // point a dot.
        return nanos >= 1_000_000 ? String.format(Locale.ROOT, "%.1f ms", nanos / 1e6) : nanos + " ns";
    }
}
