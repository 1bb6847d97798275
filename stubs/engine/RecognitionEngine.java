package engine;

import android.graphics.Point;
import android.graphics.Rect;

import com.ralnevio.documentreader.api.CoreImageData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.DocumentPosition;
import model.RecognitionResults;
import model.TextField;
import model.TextResult;
import model.TextValue;

/**
 * Stand-in for the document recognition engine behind ReaderCore.recognize* (outside code, not part of this
 * library). It finds the document in an image's luminance as the region brighter than its surroundings (the border
 * of the image, or of the crop) and reports its position: tilt angle (from the region's second moments, either way
 * as a positive angle, as the screen reads it), share of
 * the image in percent, centre and shape. It answers "keep scanning" (action 1) while no document, or only a small
 * or tilted one, is seen, and while a well-placed one has not yet held still over two images; then "done"
 * (action 0) with the document's format read from its shape. A still picture need not be held still; the
 * "Locate" scenario only finds the document (done once it is well placed, nothing read). A card (ID-1) has a back:
 * when the request asks for a flip it is turned over within one result (action 5, then the back), else with
 * multi-page processing it is a second page. Nothing is fixed: every answer comes from the image and the request.
 * With a torch ready it asks for the flash (102), and it reads the frame sets taken under the torch's lights.
 */
public class RecognitionEngine {

    /** A document at least this share of the image, in percent, and tilted at most this much, is well placed. */
    public static final int MIN_AREA = 50;
    public static final double MAX_TILT = 5;
    /** The text field holding the document's format. */
    public static final int FIELD_DOCUMENT_FORMAT = 1;

    private DocumentPosition previous;
    private int pagesDone;
    /** The positions of the pages done, and of the last document read. */
    private final List<DocumentPosition> pages = new ArrayList<>();
    private DocumentPosition last;
    private boolean flipped;

    public static class Answer {
        public final int action;
        public final RecognitionResults results;

        Answer(int action, RecognitionResults results) {
            this.action = action;
            this.results = results;
        }
    }

    /**
     * Recognises one image given as luminance bytes (at least width × height, row by row) with the scenario; a
     * picture is a still one. flipRequired and multipage say how a
     * card's back is captured.
     */
    public synchronized Answer recognize(byte[] luminance, int width, int height, Rect crop, String scenario,
                                         boolean picture, boolean flipRequired, boolean multipage) {
        Rect area = crop != null && !crop.isEmpty() ? crop : new Rect(0, 0, width, height);
        RecognitionResults results = new RecognitionResults();
        // the pages done come first, so that the page's index finds its own document
        results.documentPositions.addAll(pages);
        DocumentPosition document = find(luminance, width, area);
        if (document == null) {
            previous = null;
            return new Answer(1, results);
        }
        results.documentDetected = true;
        results.position = document;
        results.documentPositions.add(document);
        boolean wellPlaced = document.area >= MIN_AREA && Math.abs(document.angle) <= MAX_TILT;
        boolean locate = "Locate".equals(scenario);
        boolean still = picture || locate || previous != null && previous.still != -1
                && Math.abs(document.angle - previous.angle) <= 2
                && Math.abs(document.center.x - previous.center.x) <= area.width() / 50
                && Math.abs(document.center.y - previous.center.y) <= area.height() / 50
                && Math.abs(document.area - previous.area) <= 3;
        document.still = wellPlaced ? (still ? 1 : 0) : -1;
        previous = document;
        if (!wellPlaced || !still)
            return new Answer(1, results);
        previous = null;
        if (locate)
            return new Answer(0, results);
        results.textResult = new TextResult();
        TextValue format = addFormat(results, document);
        results.status.getDetails().pagesProcessed = pagesDone + 1;
        last = document;
        if (format.value.equals("ID-1") && flipRequired && !flipped) {
            flipped = true;
            results.rotatedPagesCount = 1;
            return new Answer(5, results);
        }
        if (format.value.equals("ID-1") && multipage && !flipRequired && pagesDone == 0)
            results.morePagesAvailable = 1;
        return new Answer(0, results);
    }

    /** Adds the text field holding the document's format, read from its shape, and returns its value. */
    private static TextValue addFormat(RecognitionResults results, DocumentPosition document) {
        TextField field = new TextField();
        field.fieldType = FIELD_DOCUMENT_FORMAT;
        TextValue value = new TextValue();
        // ID-1 cards are 85.6 × 54 mm; ID-2 and ID-3 documents are about 1.42 times as wide as high
        value.value = Math.abs(document.aspectRatio - 1.586) < Math.abs(document.aspectRatio - 1.42) ? "ID-1"
                : "ID-3";
        field.values.add(value);
        results.textResult.fields.add(field);
        return value;
    }

    private static DocumentPosition find(byte[] y, int width, Rect area) {
        long border = 0;
        int count = 0, max = 0;
        for (int x = area.left; x < area.right; x++) {
            border += (y[area.top * width + x] & 0xFF) + (y[(area.bottom - 1) * width + x] & 0xFF);
            count += 2;
        }
        for (int row = area.top; row < area.bottom; row++) {
            border += (y[row * width + area.left] & 0xFF) + (y[row * width + area.right - 1] & 0xFF);
            count += 2;
            for (int x = area.left; x < area.right; x += 2)
                max = Math.max(max, y[row * width + x] & 0xFF);
        }
        int surroundings = (int) (border / count);
        if (max - surroundings < 48)
            return null;
        int threshold = (surroundings + max) / 2;
        double n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        for (int row = area.top; row < area.bottom; row += 2)
            for (int x = area.left; x < area.right; x += 2)
                if ((y[row * width + x] & 0xFF) > threshold) {
                    n++;
                    sx += x;
                    sy += row;
                    sxx += (double) x * x;
                    syy += (double) row * row;
                    sxy += (double) x * row;
                }
        int share = (int) Math.round(n * 4 * 100 / ((double) area.width() * area.height()));
        if (share < 1)
            return null;
        double cx = sx / n, cy = sy / n;
        double mu20 = sxx / n - cx * cx, mu02 = syy / n - cy * cy, mu11 = sxy / n - cx * cy;
        double angle = Math.toDegrees(0.5 * Math.atan2(2 * mu11, mu20 - mu02));
        while (angle > 45)
            angle -= 90;
        while (angle <= -45)
            angle += 90;
        // the variances along the two axes of a rectangle are its sides' squares over 12
        double spread = Math.sqrt((mu20 - mu02) * (mu20 - mu02) + 4 * mu11 * mu11);
        double major = (mu20 + mu02 + spread) / 2, minor = Math.max(1e-9, (mu20 + mu02 - spread) / 2);
        DocumentPosition document = new DocumentPosition();
        document.angle = Math.round(Math.abs(angle) * 10) / 10.0;
        document.area = share;
        document.center = new Point((int) cx, (int) cy);
        document.aspectRatio = Math.sqrt(major / minor);
        return document;
    }

    /** Scenarios that check the document under the torch's UV, white and IR light. */
    public static final Set<String> TORCH_SCENARIOS = Set.of("FullAuth", "Test", "Test2", "Test3");
    /** The text field listing a set's images: each value the share of the image the document covers (percent), its
     * source the image's light. */
    public static final int FIELD_IMAGE_LIGHTS = 2;

    /**
     * Recognises one preview image as {@link #recognize(byte[], int, int, Rect, String, boolean, boolean, boolean)};
     * when a torch is ready and the scenario checks the document under its light, a document that is done asks for
     * the flash (action 102) instead.
     */
    public Answer recognizePreview(byte[] luminance, int width, int height, Rect crop, String scenario,
                                   boolean flipRequired, boolean multipage, boolean torchReady) {
        Answer answer = recognize(luminance, width, height, crop, scenario, false, flipRequired, multipage);
        return answer.action == 0 && torchReady && TORCH_SCENARIOS.contains(scenario)
                ? new Answer(102, answer.results) : answer;
    }

    /**
     * Recognises a set of images of one document under different lights, the main image first (all of one size,
     * luminance first): the document is read from the main image, and every image is listed with its light and the
     * share of it the document covers. A set with IR images ends the IR stage (action 103); otherwise the document
     * is done (0). Scanning goes on (1) while the main image shows no document. As pages, each page index of the set
     * is a page.
     */
    public synchronized Answer recognizeSet(CoreImageData[] images, Rect crop, boolean asPages) {
        CoreImageData main = images[0];
        Rect area = crop != null && !crop.isEmpty() ? crop : new Rect(0, 0, main.width, main.height);
        RecognitionResults results = new RecognitionResults();
        results.textResult = new TextResult();
        TextField lights = new TextField();
        lights.fieldType = FIELD_IMAGE_LIGHTS;
        boolean ir = false;
        Set<Integer> pages = new HashSet<>();
        for (CoreImageData image : images) {
            DocumentPosition seen = find(image.imgBytes, image.width, area);
            TextValue value = new TextValue();
            value.source = image.light;
            value.value = String.valueOf(seen == null ? 0 : seen.area);
            lights.values.add(value);
            ir |= image.light == 8 || image.light == 16;
            pages.add(image.pageIndex);
        }
        results.textResult.fields.add(lights);
        previous = null;
        DocumentPosition document = find(main.imgBytes, main.width, area);
        if (document == null)
            return new Answer(1, results);
        results.documentDetected = true;
        results.position = document;
        results.documentPositions.add(document);
        addFormat(results, document);
        results.status.getDetails().pagesProcessed = pagesDone + (asPages ? pages.size() : 1);
        return new Answer(ir ? 103 : 0, results);
    }

    /** The page is done: the next document found counts as the next page. */
    public synchronized void nextPage() {
        pagesDone++;
        if (last != null)
            pages.add(last);
        previous = null;
    }

    /** Forgets the images seen, the pages done and the flip. */
    public synchronized void reset() {
        previous = null;
        pagesDone = 0;
        pages.clear();
        last = null;
        flipped = false;
    }
}
