/*
 * Keeps the app's callbacks, the last results and the capture settings on one lazily created
 * singleton, and sends every recognition through a single-threaded executor. Each recognize entry
 * point wraps an engine call in a Callable. The private recognize runs it off the main thread, may
 * keep or encode the source image, then posts to the main thread, where the results are stored
 * before the callback hears the action. Screens end through finishWithOutcome, which calls the
 * callback before finishing the activity. The manual crop path shares cropImage and cropCallback
 * with ManualCropActivity.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.internal.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.CompletionCallback;
import callbacks.VideoCallback;
import engine.RecognitionEngine;
import errors.ReaderError;
import model.RecognitionResults;
import params.ImageParams;
import params.ProcessRequest;

/**
 * The library's one instance (created as a DocumentReader): what the app set and what was read.
 */
public class ReaderCore {
    /**
     * Created on the first getInstance call, and always as a DocumentReader.
     */
    private static ReaderCore instance;

    /** The app's completion callback. */
    public CompletionCallback completion;
    /** What was read last; handed to the app when a screen ends. */
    public RecognitionResults results;
    /** The external BLE device the app uses, or null. */
    public BLEWrapper bleDevice;

    /**
     * Synchronized, so threads racing on the first call still get a single instance.
     */
    public static synchronized ReaderCore getInstance() {
        if (instance == null) {
            instance = new DocumentReader();
        }
        return instance;
    }

    /**
     * The string id from the module's own resources when it defines a string of the same name (so an app can
     * reword the library's texts), otherwise the library's.
     */
    public String getLocalizedString(Context context, String moduleName, int id) {
        Resources resources = context.getResources();
        // The id's entry name is looked up as a string resource in moduleName's package; 0 means
        // it was not found, so the library's id is used. A null module name skips the lookup.
        int own = moduleName == null ? 0
                : resources.getIdentifier(resources.getResourceEntryName(id), "string", moduleName);
        return context.getString(own != 0 ? own : id);
    }

    /**
     * Hands the outcome to the app's callback, then finishes the screen.
     */
    void finishWithOutcome(Activity activity, CompletionCallback callback, int action,
                           RecognitionResults results, ReaderError error) {
        // A null callback is skipped, but the activity is still finished.
        if (callback != null) {
            callback.onFrameProcessingCompleted(action, results, error);
        }
        activity.finish();
    }

    // capture

    private final ProcessParams params = new ProcessParams();
    private final ProcessConfig processConfig = new ProcessConfig();
    /** Identifies a capture's recording; set when the first recording starts, unless the app set it. */
    public UUID sessionId;
    public VideoConfig videoConfig = new VideoConfig();
    /** The app's listener to recordings, held weakly. */
    public WeakReference<VideoCallback> videoCallbackRef;
    private final RecognitionEngine engine = new RecognitionEngine();
    /**
     * A single thread, so recognitions run one at a time in the order they were submitted.
     */
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor();
    /**
     * Posts each answer to the main looper, so callbacks and the results field update run on the
     * UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The image the finished result was read from, kept while manual crop is enabled; the crop screen cuts it. */
    Bitmap cropImage;
    /** The app's callback, saved before the capture screen finished, that the crop screen answers. */
    CompletionCallback cropCallback;

    public ProcessParams getParams() {
        return params;
    }

    public ProcessConfig getProcessConfig() {
        return processConfig;
    }

    /** Tells the app of a step of the capture (1 scanning, 2 next page, 5 flip, 7 captured) while it runs. */
    public void notifyAction(int action, ReaderError error) {
        // Silent when no completion callback is set; it passes the stored results as they are,
        // which may be null.
        if (completion != null) {
            completion.onFrameProcessingCompleted(action, results, error);
        }
    }

    /** Ends the capture screen: the action, the results and the error go to the app's callback. */
    public void completeCapture(Activity activity, int action, ReaderError error) {
        // The engine is reset before the screen finishes, so the next capture starts from nothing.
        engine.reset();
        finishWithOutcome(activity, completion, action, results, error);
    }

    /** A capture without a scenario to run, or without a callback to hand its result to, is cancelled (3). */
    public void cancelInvalidScenario() {
        if (completion != null) {
            // Answers action 3 with error 400; the message quotes the current scenario, which
            // reads 'null' when none is set.
            completion.onFrameProcessingCompleted(3, null,
                    new ReaderError(400, "Scenario is not valid: '" + params.getScenario() + "'"));
        }
    }

    /** Forgets what the engine saw; may run on any thread. */
    public void releaseCore() {
        engine.reset();
    }

    /** A page was done; the next document found is the next page. */
    public void onPageCompleted() {
        engine.nextPage();
    }

    /**
     * Starts the crop screen ({@link ManualCropActivity}) on the image the finished results were read from; it answers
     * the callback. Without such an image (a set of frames under a torch) the results go back at once (action 0).
     */
    public void startManualCrop(Activity activity, CompletionCallback callback) {
        if (cropImage == null) {
            if (callback != null) {
                callback.onFrameProcessingCompleted(0, results, null);
            }
            return;
        }
        // Stored before launching, so the crop screen can reach the callback through the
        // singleton.
        cropCallback = callback;
        activity.startActivity(new Intent(activity, ManualCropActivity.class));
    }

    /** Recognises a preview frame given as NV21 (or other Y-first) bytes. */
    public void recognizeFrameBytes(byte[] bytes, ImageParams imageParams, CompletionCallback callback) {
        // The engine gets the raw bytes; the bitmap Callable decodes them only if an image has to
        // be kept. The flags go through isSet, so null counts as false.
        recognize(callback, () -> engine.recognizePreview(bytes, imageParams.width, imageParams.height, imageParams.crop,
                params.getScenario(), isSet(params.flipRequired), isSet(params.multipageProcessing),
                imageParams.inputReady), () -> ImageUtils.frameToBitmap(bytes, imageParams.width, imageParams.height), imageParams.crop, false);
    }

    /** Recognises a preview frame decoded as a bitmap; true when it was taken. */
    public boolean recognizeFrameBitmap(Bitmap bitmap, ImageParams imageParams, CompletionCallback callback) {
        // luminance runs inside the Callable, so on the engine thread. The method always returns
        // true because the work is only queued.
        recognize(callback, () -> engine.recognizePreview(luminance(bitmap), bitmap.getWidth(), bitmap.getHeight(),
                imageParams.crop, params.getScenario(), isSet(params.flipRequired), isSet(params.multipageProcessing),
                imageParams.inputReady), () -> bitmap, imageParams.crop, false);
        return true;
    }

    /** Recognises a still picture with the request's scenario. */
    public void recognizeImage(Bitmap bitmap, ProcessRequest request, CompletionCallback callback) {
        // Uses the request's own process params, not the shared ones, and a null imageParams means
        // no crop. Passing still as true keeps the image whatever the action.
        recognize(callback, () -> engine.recognize(luminance(bitmap), bitmap.getWidth(), bitmap.getHeight(),
                request.imageParams == null ? null : request.imageParams.crop, request.processParams.getScenario(),
                true, isSet(request.processParams.flipRequired), isSet(request.processParams.multipageProcessing)),
                () -> bitmap, request.imageParams == null ? null : request.imageParams.crop, true);
    }

    /** Recognises a set of images of one page (main, UV, white, IR): the document is found in the main image. */
    public void recognizeSerial(CoreImageData[] images, ImageParams imageParams, CompletionCallback callback) {
        // No image Callable is given, so sets never add server images. With manual crop, a
        // finished set sets cropImage to null, and startManualCrop then answers at once.
        recognize(callback, () -> engine.recognizeSet(images, imageParams.crop, false));
    }

    /**
     * Recognises a set of images of a multi-page capture, each page index a page: the document is found in the main
     * image.
     */
    public void recognizeMultiPage(CoreImageData[] images, ImageParams imageParams, CompletionCallback callback) {
        // Same as recognizeSerial, but asks the engine to treat each page index as a page.
        recognize(callback, () -> engine.recognizeSet(images, imageParams.crop, true));
    }

    /**
     * Runs the engine off the main thread; the callback hears its answer once, on the main thread, after the
     * results are kept. A failure answers action 4 with the error.
     */
    private void recognize(CompletionCallback callback, Callable<RecognitionEngine.Answer> work) {
        recognize(callback, work, null, null, false);
    }

    /**
     * As {@link #recognize(CompletionCallback, Callable)}; when the result's images go to the server (processing
     * mode 1), a document read (in a still picture: seen) keeps the image it was read from, cut to the crop, in its
     * results, encoded as for the server. With manual crop, a finished result's image is kept whole for the crop.
     */
    private void recognize(CompletionCallback callback, Callable<RecognitionEngine.Answer> work,
                           Callable<Bitmap> image, Rect crop, boolean still) {
        // The whole pipeline, including any bitmap decoding and encoding, runs on the engine
        // thread.
        engineThread.execute(() -> {
            RecognitionEngine.Answer answer;
            ReaderError error = null;
            try {
                answer = work.call();
                // With manual crop, a still picture or a finished frame (action 0) replaces
                // cropImage; other actions leave the previous image in place.
                if (params.isManualCropEnabled() && (still || answer.action == 0))
                    cropImage = image == null ? null : image.call();
                // Server images are added only when server processing is on in mode 1, a document
                // was detected, and the answer is a still picture or a finished frame.
                if (image != null && CaptureConfig.isServerProcessing() && CaptureConfig.getProcessingMode() == 1
                        && answer.results.documentDetected && (still || answer.action == 0)) {
                    // image.call() runs again here, so a byte frame is decoded a second time.
                    Bitmap kept = image.call();
                    // A null or empty crop keeps the whole image. A crop reaching outside the
                    // bitmap makes createBitmap throw, which ends in the failure path.
                    if (crop != null && !crop.isEmpty())
                        kept = Bitmap.createBitmap(kept, crop.left, crop.top, crop.width(), crop.height());
                    answer.results.images = Collections.singletonList(
                            ImageUtils.encodeImage(kept, CaptureConfig.getReaderConfig()));
                }
            } catch (Exception e) {
                // Any exception, from the engine or from image handling, becomes action 4 with a
                // 500 error that carries the exception's text.
                answer = null;
                error = new ReaderError(500, "Recognition failed: " + e);
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            RecognitionEngine.Answer done = answer;
            ReaderError failure = error;
            main.post(() -> {
                // A failure leaves the stored results untouched.
                if (done == null) {
                    callback.onFrameProcessingCompleted(4, null, failure);
                    return;
                }
                // results is written on the main thread before the callback runs, so the callback
                // and later notifyAction calls see the same object.
                results = done.results;
                callback.onFrameProcessingCompleted(done.action, done.results, null);
            });
        });
    }

    private static boolean isSet(Boolean flag) {
        // Null counts as false.
        return flag != null && flag;
    }

    /**
     * Gives one luma byte per pixel, rows packed at the bitmap's width, with alpha ignored.
     */
    private static byte[] luminance(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] y = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Weights 0.299, 0.587 and 0.114 in integer thousandths. Example: white gives
            // 1000·255/1000 = 255 and pure red gives 299·255/1000 = 76. Values above 127 keep
            // their bit pattern in the signed byte.
            y[i] = (byte) ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000);
        }
        return y;
    }
}
