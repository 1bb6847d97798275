package online;

import com.ralnevio.documentreader.api.ReaderConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import callbacks.CompletionCallback;
import errors.ReaderError;
import model.RecognitionResults;

/**
 * Sends a capture's images to the document web service at the config's address and hands its answer back (on a
 * worker thread).
 */
public class OnlineProcessor {

    private final String url;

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

    /** Posts the JSON request; the answer's "action" and results, or action 4 with the failure. */
    public void process(String request, CompletionCallback callback) {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    callback.onFrameProcessingCompleted(4, null, new ReaderError(status, "Server answered " + status));
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] chunk = new byte[8192];
                    for (int n; (n = in.read(chunk)) > 0; )
                        body.write(chunk, 0, n);
                }
                JSONObject answer = new JSONObject(body.toString("UTF-8"));
                callback.onFrameProcessingCompleted(answer.getInt("action"), new RecognitionResults(), null);
            } catch (Exception e) {
                callback.onFrameProcessingCompleted(4, null, new ReaderError(500, String.valueOf(e.getMessage())));
            }
        });
    }
}
