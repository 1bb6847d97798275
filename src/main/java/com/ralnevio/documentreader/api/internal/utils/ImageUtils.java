/*
 * Helpers for captured images: mapping the overlay frame into the camera container, encoding a
 * bitmap as Base64 JPEG, and converting NV21 preview bytes into an ARGB bitmap pixel by pixel.
 */
package com.ralnevio.documentreader.api.internal.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;
import android.widget.RelativeLayout;

import com.ralnevio.documentreader.api.ReaderConfig;

import java.io.ByteArrayOutputStream;

/**
 * Image helpers of the capture screen.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * The overlay's frame (in the overlay container's pixels) in the camera container's pixels; a front camera
     * (sensor at 270) shows a mirrored preview, so the rect is mirrored back.
     */
    public static Rect mapFrameRect(Rect frame, RelativeLayout uiContainer, RelativeLayout cameraContainer,
                                    boolean mirrored) {
        Rect rect = new Rect(frame);
        // Moves the rect by the containers' offset from each other. Mirroring then flips it across
        // the camera container's width: at width 1000, left 100 and right 300 become 700 and 900.
        rect.offset(uiContainer.getLeft() - cameraContainer.getLeft(), uiContainer.getTop() - cameraContainer.getTop());
        if (mirrored)
            rect.set(cameraContainer.getWidth() - rect.right, rect.top, cameraContainer.getWidth() - rect.left,
                    rect.bottom);
        return rect;
    }

    /** A JPEG of the bitmap, Base64-encoded, at the config's quality. */
    public static String encodeImage(Bitmap bitmap, ReaderConfig config) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, config.imageQuality, out);
        // NO_WRAP keeps the encoded string on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** An NV21 preview frame as a bitmap, in BT.601 colours. */
    public static Bitmap frameToBitmap(byte[] nv21, int width, int height) {
        // nv21 must hold at least width×height×3/2 bytes.
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int x = 0; x < width; x++) {
                int y = nv21[row * width + x] & 0xFF;
                // Chroma follows the Y plane, with one V,U pair per 2×2 block: row 3, x 5 reads
                // chroma row 1 at column 4, V first.
                int vu = width * height + row / 2 * width + (x & ~1);
                int v = (nv21[vu] & 0xFF) - 128, u = (nv21[vu + 1] & 0xFF) - 128;
                pixels[row * width + x] = 0xFF000000 | clamp(y + 1.402 * v) << 16
                        | clamp(y - 0.344 * u - 0.714 * v) << 8 | clamp(y + 1.772 * u);
            }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(double value) {
        // Keeps each channel in 0..255 and drops the fraction.
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
