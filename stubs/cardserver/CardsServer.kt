// Stand-in for the cards server (not part of this library): HTTP on a free loopback port, holding
// the cards per user that its caller gives it, in the form of cards.json beside this file.
package cardserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

/**
 * [data]: {"enabled": true, "statsSyncInterval": ms, "users": {"uid": [card, ...]}}, a card being
 * {"id", "category", "metadata": {...}, "expiresAt": ms or 0}.
 * A sync answers the user's cards, less those reported deleted, with the enabled flag and stats
 * interval; deleted ids and stats sent are recorded.
 */
class CardsServer(data: JSONObject) {

    /** Whether cards are enabled for the account; a disabled sync answers no cards. */
    @Volatile
    var enabled = data.optBoolean("enabled", true)

    private val statsSyncInterval = data.optLong("statsSyncInterval", 24 * 60 * 60 * 1000L)

    private val users = data.getJSONObject("users")

    val syncRequests = CopyOnWriteArrayList<JSONObject>()

    val deletedIds = CopyOnWriteArraySet<String>()

    val stats = CopyOnWriteArrayList<JSONObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/cards/sync") { exchange -> answer(exchange) { sync(it) } }
        server.createContext("/cards/deleted") { exchange ->
            answer(exchange) { request ->
                val ids = request.getJSONArray("ids")
                (0 until ids.length()).forEach { deletedIds.add(ids.getString(it)) }
                JSONObject()
            }
        }
        server.createContext("/cards/stats") { exchange ->
            answer(exchange) { request ->
                val sent = request.getJSONArray("stats")
                (0 until sent.length()).forEach { stats.add(sent.getJSONObject(it)) }
                JSONObject()
            }
        }
        server.start()
    }

    private fun sync(request: JSONObject): JSONObject {
        syncRequests.add(request)
        if (!enabled) return JSONObject().put("enabled", false)
        val uid = if (request.isNull("uid")) null else request.getString("uid")
        val cards = JSONArray()
        val userCards = uid?.let { users.optJSONArray(it) } ?: JSONArray()
        for (i in 0 until userCards.length()) {
            val card = userCards.getJSONObject(i)
            if (card.getString("id") !in deletedIds) cards.put(card)
        }
        return JSONObject()
            .put("enabled", true)
            .put("statsSyncInterval", statsSyncInterval)
            .put("cards", cards)
    }

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> JSONObject) {
        exchange.use {
            try {
                val request = JSONObject(it.requestBody.bufferedReader(Charsets.UTF_8).readText())
                val body = handle(request).toString().toByteArray(Charsets.UTF_8)
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.write(body)
            } catch (e: Exception) {
                it.sendResponseHeaders(400, -1)
            }
        }
    }

    fun stop() {
        server.stop(0)
    }
}
