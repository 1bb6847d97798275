/*
 * Keeps the capture screen's look in process-wide static fields: a value the app assigns holds for
 * every screen opened afterwards, until it is assigned again. Colour fields are ARGB ints as
 * android.graphics.Color builds them, and typefaces and paint caps are objects used as given.
 * Image fields are drawable resource ids. Getters return the fields unchanged, with two
 * exceptions: image getters turn an id into a Drawable through one helper, where 0 gives null, and
 * getToolbarSize turns dp into pixels.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import model.ReaderSettings;

/**
 * How the capture screen looks. The app sets the static fields (images as drawable resource ids, 0 for none;
 * sizes in dp, text sizes in sp; positions as a share of the overlay's height); the screen reads them through the
 * getters.
 */
public final class UiCustomization {

    /** A text shown instead of the screen's own status hints; null shows the hints. */
    public static String statusText;
    public static String resultStatusText;
    /**
     * Status and result-status lines are shown or hidden separately; the getters return these
     * flags as set.
     */
    public static boolean statusVisible = true;
    public static boolean resultStatusVisible = true;
    public static boolean statusBackgroundEnabled = true;
    /**
     * Default text colours are opaque white; any ARGB int is taken, alpha included.
     */
    public static int statusTextColor = Color.WHITE;
    public static int resultStatusTextColor = Color.WHITE;
    /**
     * Text sizes are in sp, and the getters return them unconverted, unlike getToolbarSize.
     */
    public static float statusTextSize = 18f;
    public static float resultStatusTextSize = 16f;
    public static Typeface statusTextFont = Typeface.DEFAULT_BOLD;
    public static Typeface resultStatusTextFont = Typeface.DEFAULT;
    /**
     * Both status lines use the same background image by default; each can be replaced separately,
     * or set to 0 for none.
     */
    public static int statusBackground = R.drawable.capture_status_background;
    public static int resultStatusBackground = R.drawable.capture_status_background;
    public static int closeButtonImage = R.drawable.capture_close;
    public static int captureButtonImage = R.drawable.capture_shutter;
    public static int switchCameraButtonImage = R.drawable.capture_switch_camera;
    /**
     * Status near the top and result status near the bottom of the overlay, as shares of its
     * height: 0.22 on a 2000 px overlay is 440 px down.
     */
    public static float statusPosition = 0.22f;
    public static float resultStatusPosition = 0.75f;
    /**
     * Left at 0, so getProgressIndicator returns null until an id is set; the same holds for
     * loadingIndicator, frameImage and frameBackground.
     */
    public static int progressIndicator;
    public static int progressIndicatorColor = Color.WHITE;
    public static float progressIndicatorSize = 48f;
    /**
     * Shape of the ends of the frame's lines.
     */
    public static Paint.Cap frameLineCap = Paint.Cap.ROUND;
    /** Length of the frame's corner lines; 0 draws the whole rectangle. */
    public static float frameLineLength = 0f;
    public static boolean frameOffsetEnabled = false;
    /** Moves the frame down (up when negative). */
    public static float frameOffset = 0f;
    /** Frame size; 0 takes it from the screen ratio and the document's shape. */
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Frame stroke width, in dp like the other sizes.
     */
    public static float frameLineWidth = 3f;
    /** Share of the overlay's width (or height in landscape) the frame takes. */
    public static float frameScreenRatio = 0.9f;
    public static int frameImage;
    /** Vertical position of the frame's centre. */
    public static float framePosition = 0.5f;
    public static int frameBackground;
    public static int frameColor = Color.WHITE;
    /**
     * Used in place of frameColor to show a warning; an ARGB int like the other colours.
     */
    public static int frameWarningColor = 0xFFFFC107;
    public static int nextPageImage = R.drawable.capture_next_page;
    public static int loadingIndicator;
    public static int skipButtonImage = R.drawable.capture_skip;
    public static int torchOnIcon = R.drawable.capture_torch_on;
    public static int torchOffIcon = R.drawable.capture_torch_off;
    public static int overlayMaxIcon = R.drawable.capture_overlay_max;
    public static int overlayMinIcon = R.drawable.capture_overlay_min;
    /**
     * Toolbar height in dp; getToolbarSize converts it to pixels.
     */
    public static float toolbarSize = 56f;
    public static int backgroundColor = Color.BLACK;
    public static int flipAnimationImage = R.drawable.capture_next_page;
    /**
     * Null unless the app sets one, and the getter then returns null; both page animation matrices
     * work the same way.
     */
    public static Matrix flipAnimationMatrix;
    public static float flipAnimationScale = 1f;
    public static long flipAnimationDuration = 1000;
    /**
     * Help and page animations are off by default; their images and timings are read through the
     * getters below.
     */
    public static boolean helpEnabled = false;
    public static int helpImage = R.drawable.capture_help;
    public static long helpDuration = 3000;
    public static long helpDelay = 500;
    public static boolean pageAnimationEnabled = false;
    public static int pageAnimationFront = R.drawable.capture_next_page;
    public static Matrix pageAnimationFrontMatrix;
    public static float pageAnimationFrontScale = 1f;
    public static int pageAnimationBack = R.drawable.capture_next_page;
    public static Matrix pageAnimationBackMatrix;
    public static float pageAnimationBackScale = 1f;

    /**
     * Only static members; never instantiated.
     */
    private UiCustomization() {
    }

    /**
     * Resolves an image id for the getters. An id of 0 gives null without touching resources. Any
     * other id goes to Context.getDrawable, so an id that is not a drawable fails there.
     */
    private static Drawable drawable(Context context, int id) {
        return id == 0 ? null : context.getDrawable(id);
    }

    public static String getStatusText() {
        return statusText;
    }

    public static String getResultStatusText() {
        return resultStatusText;
    }

    public static boolean isStatusVisible() {
        return statusVisible;
    }

    public static boolean isResultStatusVisible() {
        return resultStatusVisible;
    }

    public static boolean isStatusBackgroundEnabled() {
        return statusBackgroundEnabled;
    }

    public static int getStatusTextColor() {
        return statusTextColor;
    }

    public static int getResultStatusTextColor() {
        return resultStatusTextColor;
    }

    public static float getStatusTextSize() {
        return statusTextSize;
    }

    public static float getResultStatusTextSize() {
        return resultStatusTextSize;
    }

    public static Typeface getStatusTextFont() {
        return statusTextFont;
    }

    public static Typeface getResultStatusTextFont() {
        return resultStatusTextFont;
    }

    public static Drawable getStatusBackground(Context context) {
        return drawable(context, statusBackground);
    }

    public static Drawable getResultStatusBackground(Context context) {
        return drawable(context, resultStatusBackground);
    }

    public static Drawable getCloseButtonImage(Context context) {
        return drawable(context, closeButtonImage);
    }

    public static Drawable getCaptureButtonImage(Context context) {
        return drawable(context, captureButtonImage);
    }

    public static Drawable getSwitchCameraButtonImage(Context context) {
        return drawable(context, switchCameraButtonImage);
    }

    public static float getStatusPosition() {
        return statusPosition;
    }

    public static float getResultStatusPosition() {
        return resultStatusPosition;
    }

    public static Drawable getProgressIndicator(Context context) {
        return drawable(context, progressIndicator);
    }

    public static int getProgressIndicatorColor() {
        return progressIndicatorColor;
    }

    public static float getProgressIndicatorSize() {
        return progressIndicatorSize;
    }

    public static Paint.Cap getFrameLineCap() {
        return frameLineCap;
    }

    public static float getFrameLineLength() {
        return frameLineLength;
    }

    /**
     * The arguments do not change the result: it is frameOffsetEnabled for any settings and any
     * camera.
     */
    public static boolean isFrameOffsetEnabled(ReaderSettings settings, int cameraIndex, int configuredCameraId) {
        return frameOffsetEnabled;
    }

    public static float getFrameOffset() {
        return frameOffset;
    }

    public static int getFrameWidth() {
        return frameWidth;
    }

    public static int getFrameHeight() {
        return frameHeight;
    }

    public static float getFrameLineWidth() {
        return frameLineWidth;
    }

    public static float getFrameScreenRatio() {
        return frameScreenRatio;
    }

    public static Drawable getFrameImage(Context context) {
        return drawable(context, frameImage);
    }

    public static float getFramePosition() {
        return framePosition;
    }

    public static Drawable getFrameBackground(Context context) {
        return drawable(context, frameBackground);
    }

    public static Drawable getNextPageImage(Context context) {
        return drawable(context, nextPageImage);
    }

    public static Drawable getLoadingIndicator(Context context) {
        return drawable(context, loadingIndicator);
    }

    public static Drawable getSkipButtonImage(Context context) {
        return drawable(context, skipButtonImage);
    }

    public static Drawable getTorchOnIcon(Context context) {
        return drawable(context, torchOnIcon);
    }

    public static Drawable getTorchOffIcon(Context context) {
        return drawable(context, torchOffIcon);
    }

    /** In pixels. */
    public static float getToolbarSize(Context context) {
        // dp times the display density: the default 56 dp on a density of 3 gives 168 px.
        return toolbarSize * context.getResources().getDisplayMetrics().density;
    }

    public static int getFrameColor() {
        return frameColor;
    }

    public static int getFrameWarningColor() {
        return frameWarningColor;
    }

    /**
     * Returns the resource id itself, not a Drawable, so the caller resolves it; 0 is passed on as
     * it is.
     */
    public static int getFlipAnimationImage() {
        return flipAnimationImage;
    }

    public static Matrix getFlipAnimationMatrix() {
        return flipAnimationMatrix;
    }

    public static float getFlipAnimationScale() {
        return flipAnimationScale;
    }

    public static long getFlipAnimationDuration() {
        return flipAnimationDuration;
    }

    public static boolean isHelpEnabled() {
        return helpEnabled;
    }

    /**
     * The settings argument does not change the result; helpImage is resolved like the other
     * images.
     */
    public static Drawable getHelpImage(Context context, ReaderSettings settings) {
        return drawable(context, helpImage);
    }

    public static long getHelpDuration() {
        return helpDuration;
    }

    public static long getHelpDelay() {
        return helpDelay;
    }

    public static boolean isPageAnimationEnabled() {
        return pageAnimationEnabled;
    }

    /**
     * By default the front and back page images use the same drawable as nextPageImage and
     * flipAnimationImage.
     */
    public static Drawable getPageAnimationFront(Context context) {
        return drawable(context, pageAnimationFront);
    }

    public static Matrix getPageAnimationFrontMatrix() {
        return pageAnimationFrontMatrix;
    }

    public static float getPageAnimationFrontScale() {
        return pageAnimationFrontScale;
    }

    public static Drawable getPageAnimationBack(Context context) {
        return drawable(context, pageAnimationBack);
    }

    public static Matrix getPageAnimationBackMatrix() {
        return pageAnimationBackMatrix;
    }

    public static float getPageAnimationBackScale() {
        return pageAnimationBackScale;
    }

    public static Drawable getOverlayMaxIcon(Context context) {
        return drawable(context, overlayMaxIcon);
    }

    public static Drawable getOverlayMinIcon(Context context) {
        return drawable(context, overlayMinIcon);
    }

    public static int getBackgroundColor() {
        return backgroundColor;
    }
}
