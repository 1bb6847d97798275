/*
 * Shows the kept crop image with a draggable frame and returns a cut of it through the callback
 * saved by startManualCrop. onCreate seeds CropView from the singleton's cropImage and the
 * document position in its results. Done reads the frame back in image pixels, cuts and encodes
 * the bitmap, replaces the results' images and ends through finishWithOutcome. CropView keeps the
 * frame in image pixels and uses a fit-centre matrix only for drawing and touch, so the frame
 * stays valid whatever the view's size.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralnevio.documentreader.api.internal.utils.ImageUtils;

import java.util.Collections;

import model.DocumentPosition;

/**
 * The manual crop step, started by {@link ReaderCore#startManualCrop}: the image the finished capture was read from,
 * with a frame on it whose corners the user drags. Done cuts the image to the frame and hands the app's callback
 * action 0 with the results, their images the cut image; back hands it 3.
 */
public class ManualCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_crop_activity);
        // The screen needs cropImage and results already set on the singleton; startManualCrop
        // only launches it when cropImage is non-null.
        ReaderCore core = ReaderCore.getInstance();
        CropView cropView = findViewById(R.id.cropView);
        cropView.setImage(core.cropImage, core.results.position);
        findViewById(R.id.cropDone).setOnClickListener(v -> {
            // getFrame rounds the float frame to whole pixels; setImage's clipping and the touch
            // clamping keep it within the image for createBitmap.
            Rect frame = cropView.getFrame();
            Bitmap cut = Bitmap.createBitmap(core.cropImage, frame.left, frame.top, frame.width(), frame.height());
            // The single cut image replaces whatever images the results had, encoded with the
            // capture's reader config.
            core.results.images = Collections.singletonList(
                    ImageUtils.encodeImage(cut, CaptureConfig.getReaderConfig()));
            // Action 0 with no error: the crop was accepted and the screen finishes.
            core.finishWithOutcome(this, core.cropCallback, 0, core.results, null);
        });
    }

    @Override
    public void onBackPressed() {
        ReaderCore core = ReaderCore.getInstance();
        // Back answers with action 3 but still hands over the results uncut.
        core.finishWithOutcome(this, core.cropCallback, 3, core.results, null);
    }

    /** The image fitted into the view, and the frame on it; a touch drags the frame's nearest corner. */
    public static class CropView extends View {
        private final Paint paint = new Paint();
        /** The frame, in the image's pixels. */
        private final RectF frame = new RectF();
        private Bitmap image;
        /**
         * Which corner a move drags, chosen on each touch-down and kept until the next one.
         */
        private boolean dragLeft;
        private boolean dragTop;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.YELLOW);
        }

        /**
         * The frame starts at the document's position: its centre, its share of the image and its aspect ratio, the
         * long side along the image's; the whole image when there is no position.
         */
        void setImage(Bitmap image, DocumentPosition position) {
            this.image = image;
            int width = image.getWidth(), height = image.getHeight();
            frame.set(0, 0, width, height);
            // Without a centre, or with an aspect ratio of zero or less, the whole image stays the
            // frame.
            if (position != null && position.center != null && position.aspectRatio > 0) {
                // position.area is a percentage of the image's pixels. Example: area 50 on
                // 1000×600 gives 300000 pixels; with aspect ratio 1.5 the long side is
                // sqrt(450000)≈671 and the short side sqrt(200000)≈447, halved to about 335 and
                // 224.
                double area = position.area / 100.0 * width * height;
                float longSide = (float) Math.sqrt(area * position.aspectRatio) / 2;
                float shortSide = (float) Math.sqrt(area / position.aspectRatio) / 2;
                // The long side lies along the image's longer dimension, so the frame is oriented
                // like the image.
                float halfWidth = width >= height ? longSide : shortSide;
                float halfHeight = width >= height ? shortSide : longSide;
                RectF document = new RectF(position.center.x - halfWidth, position.center.y - halfHeight,
                        position.center.x + halfWidth, position.center.y + halfHeight);
                // intersect clips the rectangle to the image and returns false when they don't
                // overlap; a clip thinner than one pixel is also rejected, which leaves the whole
                // image as the frame.
                if (document.intersect(0, 0, width, height) && document.width() >= 1 && document.height() >= 1)
                    frame.set(document);
            }
            invalidate();
        }

        /** The frame in the image's pixels. */
        public Rect getFrame() {
            Rect rect = new Rect();
            frame.round(rect);
            return rect;
        }

        private Matrix imageToView() {
            // Scales the image uniformly and centres it in the view; it is rebuilt on each use, so
            // it follows the view's current size.
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            return matrix;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (image == null)
                return;
            Matrix matrix = imageToView();
            canvas.drawBitmap(image, matrix, null);
            RectF shown = new RectF();
            // The stored frame is in image pixels; it is mapped to view coordinates only to draw
            // it.
            matrix.mapRect(shown, frame);
            canvas.drawRect(shown, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (image == null)
                return false;
            // Touches come in view coordinates, so the inverted matrix brings them into image
            // pixels; they are then clamped to the image's bounds.
            Matrix viewToImage = new Matrix();
            imageToView().invert(viewToImage);
            float[] at = {event.getX(), event.getY()};
            viewToImage.mapPoints(at);
            float x = Math.max(0, Math.min(image.getWidth(), at[0]));
            float y = Math.max(0, Math.min(image.getHeight(), at[1]));
            // On touch-down the nearer edge on each axis is chosen. Example: with a frame spanning
            // x 100 to 500, a touch at x=200 picks the left edge.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                dragLeft = Math.abs(x - frame.left) < Math.abs(x - frame.right);
                dragTop = Math.abs(y - frame.top) < Math.abs(y - frame.bottom);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // the corner follows the finger, and the frame keeps at least a pixel each way
                if (dragLeft)
                    frame.left = Math.min(x, frame.right - 1);
                else
                    frame.right = Math.max(x, frame.left + 1);
                // The vertical edge works like the horizontal one, so the frame never shrinks
                // below one pixel in height.
                if (dragTop)
                    frame.top = Math.min(y, frame.bottom - 1);
                else
                    frame.bottom = Math.max(y, frame.top + 1);
                invalidate();
            }
            // Returning true claims the gesture, so the view goes on getting its move events.
            return true;
        }
    }
}
