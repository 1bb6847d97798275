/*
 * Sits between CardRepository and CardApi: it builds each request body and, for a sync, parses the
 * reply into a CardConfig and a list of Cards. The other two calls ignore the reply and succeed
 * unless CardApi throws.
 */
package remote

import helper.CardUtils
import model.Card
import model.CardIdentifiers
import org.json.JSONArray
import org.json.JSONObject
import repository.CardConfig
import sdk.SdkInstance
import sync.SyncType

/**
 * Turns the repository's calls into cards server requests and reads the answers.
 */
class CardRemoteSource(private val api: CardApi, private val sdkInstance: SdkInstance) {

    private val tag = "CardsCore_2.4.0_CardRemoteSource"

    /**
     * The config the server sent and, when the module is enabled, the user's cards.
     */
    fun syncCards(syncType: SyncType, cardIdentifiers: CardIdentifiers?): Pair<CardConfig, List<Card>> {
        val request = JSONObject().put("syncType", syncType.name)
        // Without identifiers only syncType is sent. JSONObject.put with null removes the key, so
        // a null uid sends no uid; null identities or attributes are left out.
        if (cardIdentifiers != null) {
            request.put("uid", cardIdentifiers.uid)
            cardIdentifiers.identities?.let { request.put("identities", JSONObject(it)) }
            cardIdentifiers.attributes?.let { request.put("attributes", JSONObject(it)) }
        }
        val response = api.syncCards(request)
        // A reply without enabled counts as disabled, which CardRepository turns into
        // CardAccountDisabledException.
        val config = CardConfig(
            response.optBoolean("enabled", false),
            response.optLong("statsSyncInterval", CardConfig.DEFAULT_STATS_SYNC_INTERVAL)
        )
        val array = response.optJSONArray("cards") ?: JSONArray()
        val cards = (0 until array.length()).map {
            val card = array.getJSONObject(it)
            // A card without an id throws and fails the whole sync. Missing fields default to an
            // empty category, empty metadata and expiresAt 0; delivered starts false.
            Card(
                card.getString("id"),
                card.optString("category"),
                CardUtils.toMap(card.optJSONObject("metadata") ?: JSONObject()),
                card.optLong("expiresAt", 0L)
            )
        }
        sdkInstance.logger.log { "$tag syncCards() : ${cards.size} cards, enabled: ${config.isEnabled}" }
        return Pair(config, cards)
    }

    fun reportDeletedCards(ids: List<String>) {
        api.reportDeletedCards(JSONObject().put("ids", JSONArray(ids)))
    }

    fun reportStats(stats: Collection<JSONObject>) {
        api.reportStats(JSONObject().put("stats", JSONArray(stats)))
    }
}
