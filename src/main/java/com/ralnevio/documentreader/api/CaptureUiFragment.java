/*
 * Draws and drives the overlay above the camera preview. A host activity that implements Listener
 * receives button clicks, touches converted to preview coordinates, and the start and end of the
 * flip and page animations. It is also told once to start capture after the first layout with a
 * width. Every layout change recomputes the document frame from the overlay mode, preview size and
 * sensor orientation, and the inner FrameView repaints it with the dimmed surroundings and the
 * focus square. Setters may run before the view exists: most do nothing until then, while the
 * frame setters keep their value for the next layout.
 */
package com.ralnevio.documentreader.api;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import model.ReaderSettings;

/**
 * The overlay over the camera preview: the buttons, the status and result texts, the debug text, the torch and
 * battery indicators, the progress, and the document frame it draws. It finds its {@link Listener} through the host
 * activity, calls {@link Listener#startCapture()} once its view is laid out, and reports clicks, touches and the
 * start and end of its animations. Arguments: "Orientation" (0 portrait, 1 and 2 landscape) and the container's
 * measured "Width", "Height", "Top", "Bottom", "Left", "Right".
 */
public class CaptureUiFragment extends Fragment {

    /**
     * Implemented by the host activity; onAttach picks it up, and every call site checks it for
     * null.
     */
    public interface Listener {
        void onButtonClicked(int viewId);

        void updateSettings();

        void startCapture();

        /** A touch in the preview's pixels (as the screen shows the preview), less the frame's corner. */
        void onTouch(MotionEvent event);

        void onAnimationStateChanged(boolean paused);
    }

    private Listener listener;
    private int orientation;
    private View root;
    private View toolbar;
    private FrameView frameView;
    private TextView statusText;
    private TextView resultText;
    private TextView hintText;
    private TextView debugText;
    private TextView pageCounter;
    private TextView batteryText;
    private View torchIndicator;
    private ImageButton closeButton;
    private ImageButton switchCameraButton;
    private ImageButton overlayButton;
    private ImageButton torchButton;
    private ImageButton captureButton;
    private ImageButton skipButton;
    private View processButton;
    private ImageView helpImage;
    private ImageView animationImage;
    private ProgressBar progress;
    private ObjectAnimator statusAnimation;
    private ValueAnimator runningAnimation;
    /**
     * Set at the first layout with a width, so startCapture is requested only once per view.
     */
    private boolean started;
    private boolean statusBackgroundEnabled = true;
    /**
     * Fractions of the overlay's height at which the status and result texts are centred.
     */
    private float statusPosition = 0.22f;
    private float resultStatusPosition = 0.75f;
    /**
     * The page number the counter shows; it starts at 1, and each page animation adds one.
     */
    private int pages = 1;

    // the document frame
    private String overlayMode = "none";
    private int frameColor = 0xFFFFFFFF;
    private Paint.Cap frameLineCap = Paint.Cap.ROUND;
    /**
     * The corner length, offset, width and height are in dp and go through dp() when used. A width
     * or height of 0 lets layoutFrame derive that side.
     */
    private float frameLineLength;
    private float frameOffset;
    private int frameWidth;
    private int frameHeight;
    private float frameLineWidth = 3f;
    /**
     * The share of the overlay's width the frame takes when no width is set, and the fraction of
     * the height at which its centre sits.
     */
    private float frameScreenRatio = 0.9f;
    private float framePosition = 0.5f;
    private Drawable frameImage;
    private Drawable frameBackground;
    private Drawable nextPageImage;
    private FrameSettings frameSettings = new FrameSettings();
    private ReaderSettings readerSettings;
    private int sensorOrientation;
    private int previewWidth;
    private int previewHeight;
    /**
     * The preview's long side over its short side. It is 0 until known, and the max layout then
     * assumes 4:3.
     */
    private float previewRatio;
    /**
     * Recomputed on every layout and frame setter, and null when no frame is drawn. Readers copy
     * it into a local first.
     */
    private Rect frameRect;
    /** The last touch, where the focus square is drawn; -1 when none is drawn. */
    private float focusX = -1;
    private float focusY = -1;
    private int focusColor;
    private int focusStroke;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a Listener leaves this null, and the overlay then reports nothing.
        listener = context instanceof Listener ? (Listener) context : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments fall back to portrait.
        orientation = getArguments() != null ? getArguments().getInt("Orientation", 0) : 0;
        root = inflater.inflate(R.layout.capture_overlay, container, false);
        // Inserted at index 0, below the layout's own views, so the buttons and texts draw over
        // the frame.
        frameView = new FrameView(inflater.getContext());
        ((ViewGroup) root).addView(frameView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        toolbar = root.findViewById(R.id.toolbar);
        statusText = root.findViewById(R.id.statusText);
        resultText = root.findViewById(R.id.resultText);
        hintText = root.findViewById(R.id.hintText);
        debugText = root.findViewById(R.id.debugText);
        pageCounter = root.findViewById(R.id.pageCounter);
        batteryText = root.findViewById(R.id.batteryText);
        torchIndicator = root.findViewById(R.id.torchIndicator);
        closeButton = root.findViewById(R.id.closeButton);
        switchCameraButton = root.findViewById(R.id.switchCameraButton);
        overlayButton = root.findViewById(R.id.overlayButton);
        torchButton = root.findViewById(R.id.torchButton);
        captureButton = root.findViewById(R.id.captureButton);
        skipButton = root.findViewById(R.id.skipButton);
        processButton = root.findViewById(R.id.processButton);
        helpImage = root.findViewById(R.id.helpImage);
        animationImage = root.findViewById(R.id.animationImage);
        progress = root.findViewById(R.id.progress);
        for (View button : new View[]{closeButton, switchCameraButton, overlayButton, torchButton, captureButton,
                processButton})
            button.setOnClickListener(v -> {
                if (listener != null)
                    listener.onButtonClicked(v.getId());
            });
        // Only ACTION_DOWN moves the focus point. Every event, down or not, goes to the listener
        // in converted form, and returning true keeps the rest of the gesture coming to this view.
        root.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                focusX = event.getX();
                focusY = event.getY();
            }
            if (listener != null)
                listener.onTouch(toPreview(event));
            return true;
        });
        // Every optional part starts hidden; the screen shows each one through the setters.
        for (View view : new View[]{hintText, debugText, pageCounter, helpImage, animationImage, progress, skipButton,
                processButton, batteryText, torchIndicator})
            view.setVisibility(View.GONE);
        // Runs on every layout, so a rotation or a toolbar resize refits the frame and the status
        // texts.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> onLaidOut());
        return root;
    }

    private void onLaidOut() {
        layoutFrame();
        placeStatus();
        // A first pass with zero width is skipped. Posting defers startCapture until the layout
        // pass ends, and isAdded drops the call if the fragment has left in the meantime.
        if (!started && root.getWidth() > 0) {
            started = true;
            root.post(() -> {
                if (listener != null && isAdded())
                    listener.startCapture();
            });
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void placeStatus() {
        // Before the first measure there is no height to place the texts against.
        if (root == null || root.getHeight() == 0)
            return;
        // Example: at an overlay height of 1920 and a position of 0.22, the text's centre sits at
        // 422.4 pixels.
        statusText.setY(root.getHeight() * statusPosition - statusText.getHeight() / 2f);
        resultText.setY(root.getHeight() * resultStatusPosition - resultText.getHeight() / 2f);
    }

    /**
     * "none" draws no frame. "max" takes the largest rect of the preview's shape (as the screen shows it) inside
     * the overlay below the toolbar, centred; any other mode the document's shape, the screen ratio of
     * the width (or the set size), centred at the frame position. The offset moves it down.
     */
    private void layoutFrame() {
        // No view yet, no width yet or the mode "none" each clear the frame.
        if (root == null || root.getWidth() == 0 || "none".equals(overlayMode)) {
            frameRect = null;
        } else {
            int w = root.getWidth(), h = root.getHeight();
            // bottom mirrors top, so the toolbar's height plus the margin is kept clear at both
            // ends.
            float margin = dp(16), top = toolbar.getHeight() + margin, bottom = h - top;
            float width, height, centreY;
            if ("max".equals(overlayMode)) {
                float ratio = previewRatio > 0 ? previewRatio : 4f / 3f;
                // Example: a 4:3 preview shown upright gives a width-over-height shape of 0.75.
                float shape = isPreviewUpright() ? 1 / ratio : ratio;
                width = w - 2 * margin;
                height = Math.max(0, bottom - top);
                // Shrinks whichever side overflows. Example at density 3 (margin 48), toolbar 200
                // and an overlay of 1080 by 1920: the box is 984 by 1424, and 984/1424 ≈ 0.69 is
                // below 0.75. The height becomes 984/0.75 = 1312, so the frame spans 48 to 1032
                // across and 304 to 1616 down, around a centre of 960.
                if (width / height > shape)
                    width = height * shape;
                else
                    height = width / shape;
                centreY = (top + bottom) / 2;
            } else {
                // Portrait uses the settings' ratio as width over height, and landscape uses its
                // reciprocal.
                float shape = orientation == 0 ? frameSettings.aspectRatio : 1 / frameSettings.aspectRatio;
                // Example with no set sizes on a 1080-wide overlay: the width is 1080 × 0.9 = 972,
                // and the height follows from the shape.
                width = frameWidth > 0 ? dp(frameWidth) : w * frameScreenRatio;
                height = frameHeight > 0 ? dp(frameHeight) : width / shape;
                centreY = h * framePosition;
            }
            // The offset applies in every mode, after the centre is chosen.
            centreY += dp(frameOffset);
            frameRect = new Rect(Math.round((w - width) / 2), Math.round(centreY - height / 2),
                    Math.round((w + width) / 2), Math.round(centreY + height / 2));
        }
        // The frame view repaints even when the frame was cleared, so a removed frame disappears.
        if (frameView != null)
            frameView.invalidate();
    }

    /** The screen shows the preview turned a quarter: a landscape sensor under a portrait screen, or the reverse. */
    private boolean isPreviewUpright() {
        // Examples: sensor 90 on a portrait screen is upright, and so is sensor 0 on a landscape
        // one; sensor 90 on a landscape screen is not.
        return (sensorOrientation % 180 != 0) == (orientation == 0);
    }

    /**
     * The touch as the listener takes it: scaled from the overlay's pixels to the preview's, less the frame's
     * corner, which the listener adds back. Unchanged while there is no frame or preview size.
     */
    private MotionEvent toPreview(MotionEvent event) {
        // Without a frame or a known preview height, the event is passed on as it came.
        if (frameRect == null || previewHeight == 0)
            return event;
        boolean upright = isPreviewUpright();
        Matrix matrix = new Matrix();
        // Upright swaps the preview's sides to match the screen. Example: a 640 by 480 preview
        // shown upright on a 1080 by 1920 overlay scales x by 480/1080 ≈ 0.44 and y by 640/1920 ≈
        // 0.33.
        matrix.setScale((float) (upright ? previewHeight : previewWidth) / root.getWidth(),
                (float) (upright ? previewWidth : previewHeight) / root.getHeight());
        matrix.postTranslate(-frameRect.left, -frameRect.top);
        // A copy is transformed, so the event the view received stays as it was; the copy goes to
        // the listener.
        MotionEvent touch = MotionEvent.obtain(event);
        touch.transform(matrix);
        return touch;
    }

    /** The frame in the container's pixels (a copy), or null when none is drawn. */
    public Rect getFrameRect() {
        // Read once into a local, then copied, so a caller cannot change the frame that is drawn.
        Rect rect = frameRect;
        return rect == null ? null : new Rect(rect);
    }

    public void updateFrame(String overlayMode, int color) {
        this.overlayMode = overlayMode;
        frameColor = color;
        layoutFrame();
    }

    /**
     * The square is drawn at the last touch-down point. finished clears it one second later by
     * setting focusX to -1, which onDraw treats as no square.
     */
    public void drawFocusIndicator(int color, int strokePx, boolean finished) {
        focusColor = color;
        focusStroke = strokePx;
        if (frameView == null)
            return;
        frameView.invalidate();
        if (finished)
            frameView.postDelayed(() -> {
                focusX = -1;
                frameView.invalidate();
            }, 1000);
    }

    /**
     * true picks the status text and false the result text; every front parameter follows this.
     */
    private TextView status(boolean front) {
        return front ? statusText : resultText;
    }

    public void setStatusVisibility(boolean front, int visibility) {
        if (root != null)
            status(front).setVisibility(visibility);
    }

    public void setStatusText(String text) {
        if (root != null)
            statusText.setText(text);
    }

    public void setResultStatusText(String text) {
        if (root != null)
            resultText.setText(text);
    }

    /**
     * Turning it off strips both backgrounds now and makes setStatusBackground pass null from then
     * on. Turning it on restores nothing until a background is set again.
     */
    public void setStatusBackgroundEnabled(boolean enabled) {
        statusBackgroundEnabled = enabled;
        if (!enabled && root != null) {
            statusText.setBackground(null);
            resultText.setBackground(null);
        }
    }

    public void setStatusTextColor(boolean front, int color) {
        if (root != null)
            status(front).setTextColor(color);
    }

    public void setStatusTextSize(boolean front, float size) {
        if (root != null)
            status(front).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setStatusTextFont(boolean front, Typeface font) {
        if (root != null)
            status(front).setTypeface(font);
    }

    public void setStatusBackground(boolean front, Drawable background) {
        if (root != null)
            status(front).setBackground(statusBackgroundEnabled ? background : null);
    }

    public void setStatusPosition(float position) {
        statusPosition = position;
        placeStatus();
    }

    public void setResultStatusPosition(float position) {
        resultStatusPosition = position;
        placeStatus();
    }

    public void setCloseButtonImage(Drawable image) {
        if (root != null)
            closeButton.setImageDrawable(image);
    }

    public void setCaptureButtonImage(Drawable image) {
        if (root != null)
            captureButton.setImageDrawable(image);
    }

    public void setSwitchCameraButtonImage(Drawable image) {
        if (root != null)
            switchCameraButton.setImageDrawable(image);
    }

    public void setSkipButtonImage(Drawable image) {
        if (root != null)
            skipButton.setImageDrawable(image);
    }

    public void setTorchIcon(Drawable icon) {
        if (root != null)
            torchButton.setImageDrawable(icon);
    }

    public void setOverlayToggleIcon(Drawable icon) {
        if (root != null)
            overlayButton.setImageDrawable(icon);
    }

    /** A null indicator keeps the spinner; the size is in dp. */
    public void setProgressIndicator(Drawable indicator, int color, float size) {
        if (root == null)
            return;
        if (indicator != null)
            progress.setIndeterminateDrawable(indicator);
        progress.setIndeterminateTintList(ColorStateList.valueOf(color));
        ViewGroup.LayoutParams params = progress.getLayoutParams();
        // Example: a size of 48 at density 3 gives a 144-pixel square.
        params.width = params.height = (int) dp(size);
        progress.setLayoutParams(params);
    }

    public void setLoadingIndicator(Drawable indicator) {
        if (root != null && indicator != null)
            progress.setIndeterminateDrawable(indicator);
    }

    public void setNextPageImage(Drawable image) {
        nextPageImage = image;
    }

    public void setFrameLineCap(Paint.Cap cap) {
        frameLineCap = cap;
        layoutFrame();
    }

    public void setFrameLineLength(float length) {
        frameLineLength = length;
        layoutFrame();
    }

    public void setFrameOffset(float offset) {
        frameOffset = offset;
        layoutFrame();
    }

    public void setFrameWidth(int width) {
        frameWidth = width;
        layoutFrame();
    }

    public void setFrameHeight(int height) {
        frameHeight = height;
        layoutFrame();
    }

    public void setFrameLineWidth(float width) {
        frameLineWidth = width;
        layoutFrame();
    }

    public void setFrameScreenRatio(float ratio) {
        frameScreenRatio = ratio;
        layoutFrame();
    }

    public void setFrameImage(Drawable image) {
        frameImage = image;
        layoutFrame();
    }

    public void setFramePosition(float position) {
        framePosition = position;
        layoutFrame();
    }

    public void setFrameBackground(Drawable background) {
        frameBackground = background;
        layoutFrame();
    }

    public void setFrameSettings(FrameSettings settings) {
        frameSettings = settings != null ? settings : new FrameSettings();
        layoutFrame();
    }

    public void setReaderSettings(ReaderSettings settings) {
        readerSettings = settings;
    }

    public void setCameraInfo(int sensorOrientation, int previewWidth, int previewHeight) {
        this.sensorOrientation = sensorOrientation;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        // Derived only while no ratio is set, so a ratio from setPreviewRatio keeps priority.
        // Example: 640 by 480 gives 640/480 ≈ 1.33 whatever the order of the sides.
        if (previewHeight > 0 && previewRatio == 0)
            previewRatio = (float) Math.max(previewWidth, previewHeight) / Math.min(previewWidth, previewHeight);
        layoutFrame();
    }

    public void setPreviewRatio(float ratio) {
        // Overrides the derived ratio; 0 lets the next setCameraInfo derive it again.
        previewRatio = ratio;
        layoutFrame();
    }

    public void setToolbarSize(int size) {
        if (root == null)
            return;
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        params.height = size;
        toolbar.setLayoutParams(params);
    }

    private static void show(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showProgress(boolean visible) {
        show(progress, visible);
    }

    public void setProcessButtonVisible(boolean visible) {
        show(processButton, visible);
    }

    public void setPageCounterVisible(boolean visible) {
        // The text is refreshed from pages each time visibility is set, so it shows the count at
        // that moment.
        if (pageCounter != null)
            pageCounter.setText(getString(R.string.page_counter, pages));
        show(pageCounter, visible);
    }

    public void setSkipButtonVisible(boolean visible) {
        show(skipButton, visible);
    }

    public void setCaptureButtonEnabled(boolean enabled) {
        if (root == null)
            return;
        captureButton.setEnabled(enabled);
        captureButton.setAlpha(enabled ? 1f : 0.4f);
    }

    public void setCaptureButtonVisible(boolean visible) {
        show(captureButton, visible);
    }

    public void setSwitchCameraVisible(boolean visible) {
        show(switchCameraButton, visible);
    }

    public void setTorchButtonVisible(boolean visible) {
        show(torchButton, visible);
    }

    public void setOverlayToggleVisible(boolean visible) {
        show(overlayButton, visible);
    }

    public void setTorchIndicatorVisible(boolean visible) {
        show(torchIndicator, visible);
    }

    public void setTorchIndicatorColor(int color) {
        if (torchIndicator != null)
            torchIndicator.setBackgroundColor(color);
    }

    public void setBatteryVisible(boolean visible) {
        show(batteryText, visible);
    }

    /** Shows the battery level in percent; an unknown level (below 0) hides it. */
    public void setBatteryLevel(int level) {
        // A negative level still sets the text, which stays hidden.
        show(batteryText, level >= 0);
        if (batteryText != null)
            batteryText.setText(getString(R.string.battery_level, level));
    }

    public void setHelpVisible(boolean visible) {
        show(helpImage, visible);
    }

    public void setHintVisible(boolean visible) {
        show(hintText, visible);
    }

    /** Shows the help picture after the delay, for the duration; false when there is none to show. */
    public boolean showHelp(Drawable image, long duration, long delay) {
        if (root == null || image == null)
            return false;
        helpImage.setImageDrawable(image);
        // Both posts are scheduled at once. Example: a delay of 10000 and a duration of 3000 show
        // the picture at 10 s and hide it at 13 s.
        root.postDelayed(() -> show(helpImage, true), delay);
        root.postDelayed(() -> show(helpImage, false), delay + duration);
        return true;
    }

    /** Debug text shows at once. */
    public void setDebugText(String text) {
        if (debugText == null)
            return;
        debugText.setText(text);
        show(debugText, true);
    }

    public void setDebugTextVisible(boolean visible) {
        show(debugText, visible);
    }

    /** The status text pulses while the status animation shows. */
    public void setStatusAnimationVisible(boolean visible) {
        // Cancelling first and resetting the alpha to 1 keeps a stopped pulse from leaving the
        // text dimmed or two animators running.
        if (statusAnimation != null)
            statusAnimation.cancel();
        statusAnimation = null;
        if (statusText == null)
            return;
        statusText.setAlpha(1f);
        if (visible) {
            // Fades between full and 0.4 alpha, reversing each cycle, until cancelled.
            statusAnimation = ObjectAnimator.ofFloat(statusText, View.ALPHA, 1f, 0.4f);
            statusAnimation.setRepeatMode(ValueAnimator.REVERSE);
            statusAnimation.setRepeatCount(ValueAnimator.INFINITE);
            statusAnimation.start();
        }
    }

    /** Restarts the status pulse for the next page, showing the next-page image meanwhile. */
    public void restartAnimation() {
        // The next-page image shows for one animation duration, then hides.
        if (animationImage != null && nextPageImage != null) {
            animationImage.setImageDrawable(nextPageImage);
            show(animationImage, true);
            animationImage.postDelayed(() -> show(animationImage, false),
                    getResources().getInteger(Integers.animationDuration));
        }
        // Restarts the pulse only when one was running, so a status that was not pulsing stays
        // still.
        if (statusAnimation != null)
            setStatusAnimationVisible(true);
    }

    /** A short dimming of the overlay: the picture is being taken. */
    public void onPictureCapturing() {
        if (root == null)
            return;
        root.setAlpha(0.3f);
        // The overlay drops to 0.3 alpha and fades back over 200 ms.
        root.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Shared by the flip and page animations. It resets any running animation, shows the image and
     * turns it about the Y axis by 180 degrees per turn over the duration, running halfway once it
     * passes 90 degrees. The listener hears true at the start and false when resetFlipAnimation
     * ends it.
     */
    private void animate(Drawable image, Matrix matrix, float scale, long duration, int turns,
                         Runnable halfway) {
        resetFlipAnimation();
        // The previous animation is already reset, so a missing image or view leaves nothing
        // running.
        if (animationImage == null || image == null)
            return;
        animationImage.setImageDrawable(image);
        if (matrix != null) {
            animationImage.setScaleType(ImageView.ScaleType.MATRIX);
            animationImage.setImageMatrix(matrix);
        }
        animationImage.setScaleX(scale);
        animationImage.setScaleY(scale);
        show(animationImage, true);
        // Always at least one half turn: turns of 0 and 3 give 180 and 540 degrees.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 180f * Math.max(1, turns));
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            float angle = (float) a.getAnimatedValue();
            animationImage.setRotationY(angle);
            // The tag marks that halfway has run, so it runs once per animation even though every
            // later frame is past 90; resetFlipAnimation clears it. The fraction check keeps it
            // from running on the final frame.
            if (halfway != null && angle >= 90f && a.getAnimatedFraction() < 1f && animationImage.getTag() == null) {
                animationImage.setTag(Boolean.TRUE);
                halfway.run();
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                // Only the current animator resets. One that a newer animation replaced ends
                // without touching the new one.
                if (runningAnimation == a)
                    resetFlipAnimation();
            }
        });
        runningAnimation = animator;
        if (listener != null)
            listener.onAnimationStateChanged(true);
        animator.start();
    }

    /** The document turning over, as many half turns as pages to turn. */
    public void showFlipAnimation(int maxRotatedPages, int image, Matrix matrix, float scale, long duration) {
        // An image id of 0 gives no drawable, and animate then shows nothing.
        animate(image == 0 ? null : requireContext().getDrawable(image), matrix, scale, duration, maxRotatedPages,
                null);
    }

    /** The page's front turning into its back. */
    public void showPageAnimation(Drawable front, Matrix frontMatrix, float frontScale, Drawable back,
                                  Matrix backMatrix, float backScale) {
        // Counted before the animation starts, so the page counter already shows the next page.
        pages++;
        // One half turn over twice the animation duration; at 90 degrees, edge-on, the front image
        // is swapped for the back.
        animate(front, frontMatrix, frontScale, getResources().getInteger(Integers.animationDuration) * 2L, 1,
                () -> {
                    animationImage.setImageDrawable(back);
                    if (backMatrix != null)
                        animationImage.setImageMatrix(backMatrix);
                    animationImage.setScaleX(backScale);
                    animationImage.setScaleY(backScale);
                });
    }

    /** Stops a running flip or page animation; the listener hears it ended. */
    public void resetFlipAnimation() {
        ValueAnimator animator = runningAnimation;
        // Cleared before cancel, so the end callback that cancel raises sees no match and does not
        // reset a second time.
        runningAnimation = null;
        if (animationImage != null) {
            animationImage.setRotationY(0f);
            animationImage.setTag(null);
            show(animationImage, false);
        }
        if (animator != null) {
            animator.cancel();
            // The listener hears the end only when an animation was actually running.
            if (listener != null)
                listener.onAnimationStateChanged(false);
        }
    }

    public void toggleTorchButton() {
        // Reports a torch-button click as if the button had been pressed, through the same
        // listener path.
        if (listener != null)
            listener.onButtonClicked(ViewIds.torchButton);
    }

    /** Safe to run twice: the activity calls it itself too. */
    @Override
    public void onDestroy() {
        // Both animators are cancelled before the view goes, so neither keeps updating a destroyed
        // view.
        if (statusAnimation != null)
            statusAnimation.cancel();
        statusAnimation = null;
        ValueAnimator animator = runningAnimation;
        runningAnimation = null;
        if (animator != null)
            animator.cancel();
        super.onDestroy();
    }

    /** Draws the dimmed surroundings (or the frame background), the frame or its corners, and the focus square. */
    private class FrameView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FrameView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Read once, so the whole draw uses one rectangle.
            Rect rect = frameRect;
            if (rect != null) {
                // A frame background covers the whole view. Otherwise four bands dim the area
                // around the frame: full width above and below, and the sides between them, with
                // no overlap.
                if (frameBackground != null) {
                    frameBackground.setBounds(0, 0, getWidth(), getHeight());
                    frameBackground.draw(canvas);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x66000000);
                    canvas.drawRect(0, 0, getWidth(), rect.top, paint);
                    canvas.drawRect(0, rect.bottom, getWidth(), getHeight(), paint);
                    canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint);
                    canvas.drawRect(rect.right, rect.top, getWidth(), rect.bottom, paint);
                }
                if (frameImage != null) {
                    frameImage.setBounds(rect);
                    frameImage.draw(canvas);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(frameColor);
                // The line width is in dp and is converted here on every draw.
                paint.setStrokeWidth(dp(frameLineWidth));
                paint.setStrokeCap(frameLineCap);
                RectF r = new RectF(rect);
                float length = dp(frameLineLength);
                // Corner marks would meet or cross once twice their length reaches the shorter
                // side. The full rectangle is drawn then, as it is when no length is set.
                if (length <= 0 || length * 2 >= Math.min(r.width(), r.height())) {
                    canvas.drawRect(r, paint);
                } else {
                    // Each entry is a corner's x and y, then the signs that point its two strokes
                    // inward along x and along y.
                    float[][] corners = {{r.left, r.top, 1, 1}, {r.right, r.top, -1, 1}, {r.right, r.bottom, -1, -1},
                            {r.left, r.bottom, 1, -1}};
                    for (float[] c : corners) {
                        canvas.drawLine(c[0], c[1], c[0] + c[2] * length, c[1], paint);
                        canvas.drawLine(c[0], c[1], c[0], c[1] + c[3] * length, paint);
                    }
                }
            }
            // -1 means no focus square; the square is 64 dp wide and centred on the touch.
            if (focusX >= 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(focusColor);
                paint.setStrokeWidth(focusStroke);
                float half = dp(32);
                canvas.drawRect(focusX - half, focusY - half, focusX + half, focusY + half, paint);
            }
        }
    }
}
