package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import engine.RecognitionEngine;
import model.DocumentPosition;
import model.TextField;
import model.TextValue;

/**
 * Stand-in for the document web service that online.OnlineProcessor posts to (outside code, not part of this
 * library): a small HTTP server on a free port of this machine's loopback address. It decodes each posted image
 * (Base64 JPEG) to its luminance and hands it to the recognition engine stand-in as a still picture; each image is
 * a page. It answers action 0 with the documents, fields and
 * pages read from all images, action 4 with an error naming the first image where no document was read, and HTTP
 * 400 for a request that is no JSON with images.
 */
public class DocumentWebService implements AutoCloseable {

    private final HttpServer server;
    /** While set, each answer waits until the latch is released (to let a reply arrive late). */
    public volatile CountDownLatch hold;

    public DocumentWebService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/process", this::handle);
        server.start();
    }

    /** The address to set as the reader config's serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/process";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONArray images = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("images");
            answer = recognize(images);
            CountDownLatch latch = hold;
            if (latch != null)
                latch.await();
        } catch (JSONException | IOException e) {
            status = 400;
            answer = error(400, "Bad request: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject recognize(JSONArray images) throws JSONException, IOException {
        RecognitionEngine engine = new RecognitionEngine();
        JSONArray documents = new JSONArray(), fields = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(
                    images.getString(i))));
            if (image == null)
                throw new IOException("image " + i + " is no JPEG");
            int width = image.getWidth(), height = image.getHeight();
            byte[] luminance = new byte[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    int rgb = image.getRGB(x, y);
                    luminance[y * width + x] = (byte) ((299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF)
                            + 114 * (rgb & 0xFF)) / 1000);
                }
            RecognitionEngine.Answer page = engine.recognize(luminance, width, height, null, null, true, false, false);
            if (page.action != 0)
                return error(422, "No document read in image " + (i + 1));
            DocumentPosition document = page.results.position;
            documents.put(new JSONObject().put("angle", document.angle).put("area", document.area)
                    .put("x", document.center.x).put("y", document.center.y)
                    .put("aspectRatio", document.aspectRatio));
            for (TextField field : page.results.textResult.fields) {
                JSONArray values = new JSONArray();
                for (TextValue value : field.values)
                    values.put(value.value);
                fields.put(new JSONObject().put("type", field.fieldType).put("values", values));
            }
            engine.nextPage();
        }
        return new JSONObject().put("action", 0).put("results", new JSONObject()
                .put("documentDetected", documents.length() > 0).put("documents", documents).put("fields", fields)
                .put("pagesProcessed", images.length()));
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("action", 4).put("error",
                    new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
