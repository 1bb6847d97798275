/*
 * Posts requests to one server address and passes the answer to a CompletionCallback as
 * RecognitionResults plus an optional ReaderError. process queues every call on a single worker
 * thread. Calls therefore run one at a time in submission order, and the callback always fires on
 * that thread. post does the HTTP exchange and parse maps the results object onto the model
 * classes.
 */
package online;

import android.graphics.Point;

import com.ralnevio.documentreader.api.ReaderConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.CompletionCallback;
import errors.ReaderError;
import model.DocumentPosition;
import model.RecognitionResults;
import model.TextField;
import model.TextResult;
import model.TextValue;

/**
 * Sends a capture's images to the document web service at the config's address and hands its answer back (on a
 * worker thread). The service answers {"action": n, "results": {...}} or, for a failure, {"action": 4, "error":
 * {"code": n, "message": "..."}}; results hold "documentDetected", "documents" (each "angle", "area", "x", "y",
 * "aspectRatio"), "fields" (each "type" and "values") and "pagesProcessed".
 */
public class OnlineProcessor {

    private final String url;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private OnlineProcessor(String url) {
        this.url = url;
    }

    public static class Builder {

        private final ReaderConfig config;

        public Builder(ReaderConfig config) {
            this.config = config;
        }

        public OnlineProcessor build() {
            return new OnlineProcessor(config.serverUrl);
        }
    }

    /** Posts the JSON request; the answer's action with its results or error, or action 4 with the failure. */
    public void process(String request, CompletionCallback callback) {
        worker.execute(() -> {
            JSONObject answer;
            try {
                answer = post(request);
            } catch (IOException | JSONException e) {
                // Any transport or JSON failure is reported as action 4 with no results and an
                // error with code 500; its message carries the exception text.
                callback.onFrameProcessingCompleted(4, null, new ReaderError(500, "Server failed: " + e));
                return;
            }
            JSONObject error = answer.optJSONObject("error");
            JSONObject results = answer.optJSONObject("results");
            // Action defaults to 4 when missing. Results and error are each passed on only when
            // present, so a success gives a null error.
            callback.onFrameProcessingCompleted(answer.optInt("action", 4), results == null ? null : parse(results),
                    error == null ? null : new ReaderError(error.optInt("code"), error.optString("message")));
        });
    }

    private JSONObject post(String request) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Statuses of 400 and above are read from the error stream, so a JSON error body can still
        // be parsed.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] chunk = new byte[8192];
            // The loop stops at end of stream, when read returns -1. A null error stream, meaning
            // no body, leaves the text empty.
            for (int n; in != null && (n = in.read(chunk)) > 0; )
                body.write(chunk, 0, n);
        }
        String text = body.toString("UTF-8");
        // Only a body starting with an opening brace is parsed. Anything else becomes an
        // IOException naming the status, which process reports as action 4.
        if (!text.trim().startsWith("{"))
            throw new IOException("HTTP " + status + " " + text);
        return new JSONObject(text);
    }

    private static RecognitionResults parse(JSONObject json) {
        RecognitionResults results = new RecognitionResults();
        results.documentDetected = json.optBoolean("documentDetected");
        JSONArray documents = json.optJSONArray("documents");
        // Each documents entry becomes a DocumentPosition. A missing number reads as NaN for angle
        // and aspectRatio and 0 for area and coordinates.
        for (int i = 0; documents != null && i < documents.length(); i++) {
            JSONObject item = documents.optJSONObject(i);
            DocumentPosition document = new DocumentPosition();
            document.angle = item.optDouble("angle");
            document.area = item.optInt("area");
            document.center = new Point(item.optInt("x"), item.optInt("y"));
            document.aspectRatio = item.optDouble("aspectRatio");
            results.documentPositions.add(document);
        }
        // The first document found doubles as the main position; when none was found it stays
        // null.
        results.position = results.documentPositions.isEmpty() ? null : results.documentPositions.get(0);
        JSONArray fields = json.optJSONArray("fields");
        // textResult is created only when the answer has a fields array, so getStringValue returns
        // null for answers without one.
        if (fields != null)
            results.textResult = new TextResult();
        for (int i = 0; fields != null && i < fields.length(); i++) {
            TextField field = new TextField();
            field.fieldType = fields.optJSONObject(i).optInt("type");
            JSONArray values = fields.optJSONObject(i).optJSONArray("values");
            for (int j = 0; values != null && j < values.length(); j++) {
                TextValue value = new TextValue();
                value.value = values.optString(j);
                field.values.add(value);
            }
            results.textResult.fields.add(field);
        }
        // A missing pagesProcessed reads as 0.
        results.status.getDetails().pagesProcessed = json.optInt("pagesProcessed");
        return results;
    }
}
