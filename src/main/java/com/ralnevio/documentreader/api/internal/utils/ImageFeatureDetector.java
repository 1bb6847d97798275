/*
 * Estimates a document's corners from the Y plane alone. The average of the top and bottom rows
 * gives the background level, a sampled maximum gives the document's level, and their midpoint
 * splits the pixels. Among bright pixels on a two-pixel grid, the extremes of x+y and x−y give the
 * four corners. Each result is averaged with the last one and stored; a frame without a document
 * stores null, so smoothing starts over.
 */
package com.ralnevio.documentreader.api.internal.utils;

import android.content.Context;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

import params.DetectedFeature;

/**
 * Finds the corners of the document in a frame's luminance: the document is the region brighter than the frame's
 * border. Corners are smoothed with the previous frame's, until {@link #reset()}.
 */
public class ImageFeatureDetector {

    private DetectedFeature[] previous;

    public ImageFeatureDetector(Context context) {
    }

    /** The four corners (top left, top right, bottom right, bottom left), or null when no document shows. */
    public DetectedFeature[] detect(ByteBuffer buffer, int width, int height, int type, int rotation, int flags) {
        // Needs one of the three YUV formats, a complete Y plane, and at least 8 by 8 pixels.
        if (type != ImageFormat.NV21 && type != ImageFormat.YV12 && type != ImageFormat.YUV_420_888
                || buffer.capacity() < width * height || width < 8 || height < 8)
            return null;
        long border = 0;
        int count = 0, max = 0;
        for (int x = 0; x < width; x++) {
            border += (buffer.get(x) & 0xFF) + (buffer.get((height - 1) * width + x) & 0xFF);
            count += 2;
        }
        // The maximum is sampled at every fourth byte.
        for (int i = 0; i < width * height; i += 4)
            max = Math.max(max, buffer.get(i) & 0xFF);
        int surroundings = (int) (border / count);
        // Too little contrast means no document: a border of 100 and a maximum of 140 leave a gap
        // of 40.
        if (max - surroundings < 48)
            return reset(null);
        // Midpoint: a border of 60 and a maximum of 200 give 130.
        int threshold = (surroundings + max) / 2;
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE};
        int[][] points = new int[4][2];
        for (int y = 0; y < height; y += 2)
            for (int x = 0; x < width; x += 2) {
                if ((buffer.get(y * width + x) & 0xFF) <= threshold)
                    continue;
                // Corner c keeps the bright pixel with the least x+y (top left), the most x−y (top
                // right), the most x+y (bottom right) or the least x−y (bottom left).
                int[] keys = {x + y, x - y, x + y, x - y};
                for (int c = 0; c < 4; c++)
                    if (c == 0 || c == 3 ? keys[c] < best[c] : keys[c] > best[c]) {
                        best[c] = keys[c];
                        points[c][0] = x;
                        points[c][1] = y;
                    }
            }
        if (best[0] == Integer.MAX_VALUE)
            return reset(null);
        DetectedFeature[] corners = new DetectedFeature[4];
        for (int c = 0; c < 4; c++) {
            int x = points[c][0], y = points[c][1];
            if (previous != null) {
                // Halves the jump from the last frame: 100 then 120 gives 110.
                x = (x + previous[c].x) / 2;
                y = (y + previous[c].y) / 2;
            }
            corners[c] = new DetectedFeature(c, x, y);
        }
        return reset(corners);
    }

    private DetectedFeature[] reset(DetectedFeature[] corners) {
        previous = corners;
        return corners;
    }

    public void reset() {
        previous = null;
    }

    public void release() {
        previous = null;
    }
}
