/*
 * Builds the JSON text posted to the document web service. It holds the scenario, keepLoaded,
 * imageQuality and an images array with each given string unchanged.
 */
package params;

import com.ralnevio.documentreader.api.ProcessConfig;
import com.ralnevio.documentreader.api.ReaderConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the JSON request the document web service takes.
 */
public final class RequestBuilder {

    private RequestBuilder() {
    }

    public static String build(ProcessRequest request, ProcessConfig processConfig, ReaderConfig config,
                               String[] images) {
        try {
            JSONObject json = new JSONObject();
            json.put("scenario", request.processParams.getScenario());
            json.put("keepLoaded", processConfig.isKeepLoaded());
            json.put("imageQuality", config.imageQuality);
            JSONArray list = new JSONArray();
            for (String image : images)
                list.put(image);
            json.put("images", list);
            return json.toString();
        } catch (JSONException e) {
            // JSONException comes out unchecked, so callers get an IllegalStateException instead.
            // put throws it for values it rejects, such as NaN or infinite numbers.
            throw new IllegalStateException(e);
        }
    }
}
