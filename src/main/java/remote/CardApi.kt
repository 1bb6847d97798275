/*
 * The transport for the cards server. Each public call adds its own fields and goes through post,
 * which stamps the instance id, sends the JSON as UTF-8 and parses the reply. Calls block the
 * calling thread. A status outside 2xx throws IOException, and a reply that is not a JSON object
 * throws JSONException.
 */
package remote

import core.DeviceInfo
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import sdk.SdkInstance

/**
 * The cards server's three calls, JSON over HTTP to the instance's cards server URL. Each request
 * carries the instance id; a sync also carries the device info.
 */
class CardApi(private val sdkInstance: SdkInstance, private val deviceInfo: DeviceInfo) {

    fun syncCards(request: JSONObject): JSONObject {
        val device = JSONObject()
            .put("manufacturer", deviceInfo.manufacturer)
            .put("model", deviceInfo.model)
            .put("osVersion", deviceInfo.osVersion)
        // The device info is added to the caller's request object itself; put changes that object
        // and returns it.
        return post("/cards/sync", request.put("device", device))
    }

    fun reportDeletedCards(request: JSONObject) = post("/cards/deleted", request)

    fun reportStats(request: JSONObject) = post("/cards/stats", request)

    private fun post(path: String, request: JSONObject): JSONObject {
        // This also changes the caller's request object by adding instanceId to it.
        request.put("instanceId", sdkInstance.instanceMeta.instanceId)
        val connection = URL(sdkInstance.cardsServerUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("Cards server answered $code to $path")
            }
            return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            // disconnect runs on every path, failures included, and releases the connection.
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * Applies separately to connecting and to each read.
         */
        const val TIMEOUT_MS = 10_000
    }
}
