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
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
