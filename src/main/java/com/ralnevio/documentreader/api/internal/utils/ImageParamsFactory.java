/*
 * Builds ImageParams for a camera image from the given size, type, orientation and light code plus
 * the fragment's current ISO and exposure time. It can also add a crop that maps the overlay frame
 * from view pixels into image pixels.
 */
package com.ralnevio.documentreader.api.internal.utils;

import android.graphics.Rect;

import core.CameraFragment;
import params.ImageParams;

/**
 * Makes the params of a camera image and fits the overlay's frame onto it.
 */
public final class ImageParamsFactory {

    private ImageParamsFactory() {
    }

    public static ImageParams create(CameraFragment fragment, int width, int height, int imageType, int orientation,
                                     int lightCode) {
        ImageParams params = new ImageParams();
        params.width = width;
        params.height = height;
        params.imageType = imageType;
        params.orientation = orientation;
        params.light = lightCode;
        // Camera2Fragment returns null for these until its first capture result arrives.
        params.iso = fragment.getIso();
        params.exposureTime = fragment.getExposureTime();
        return params;
    }

    /**
     * Sets {@code params.crop}: the rect (in the preview view's pixels) in the image's pixels. When the image lies
     * across the view (a landscape sensor under a portrait screen), the view is the image turned a quarter
     * clockwise. The rect is fitted onto the preview frame, then scaled to the image ({@code params.width} by
     * {@code params.height}), such as a picture larger than the preview. An empty rect crops nothing.
     */
    public static void applyCrop(ImageParams params, Rect rect, int frameWidth, int frameHeight, int viewWidth,
                                 int viewHeight) {
        if (rect == null || rect.isEmpty() || viewWidth <= 0 || viewHeight <= 0)
            return;
        Rect crop;
        if ((frameWidth > frameHeight) != (viewWidth > viewHeight)) {
            // Quarter turn: view y becomes frame x, and mirrored view x becomes frame y. A
            // 1920×1080 frame under a 1080×1920 view turns rect (100,200,980,800) into
            // (200,100,800,980); at params 3840×2160 the crop becomes (400,200,1600,1960).
            crop = new Rect(rect.top * frameWidth / viewHeight, (viewWidth - rect.right) * frameHeight / viewWidth,
                    rect.bottom * frameWidth / viewHeight, (viewWidth - rect.left) * frameHeight / viewWidth);
        } else {
            crop = new Rect(rect.left * frameWidth / viewWidth, rect.top * frameHeight / viewHeight,
                    rect.right * frameWidth / viewWidth, rect.bottom * frameHeight / viewHeight);
        }
        // Clips the rect to the frame; when nothing overlaps, params.crop is left as it was.
        if (crop.intersect(0, 0, frameWidth, frameHeight))
            params.crop = new Rect(crop.left * params.width / frameWidth, crop.top * params.height / frameHeight,
                    crop.right * params.width / frameWidth, crop.bottom * params.height / frameHeight);
    }
}
