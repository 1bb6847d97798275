/*
 * Builds CardIdentifiers from a user state. The uid and identities are taken out of its attributes
 * and the rest are passed on, or null when nothing else is left. toMap turns org.json objects into
 * plain maps and lists, recursing through nested values.
 */
package helper

import model.CardIdentifiers
import org.json.JSONArray
import org.json.JSONObject
import user.UserStateData

object CardUtils {

    /**
     * The uid and identities of the user's state, and its other attributes, if any.
     */
    fun extractIdentifiers(userStateData: UserStateData): CardIdentifiers {
        val attributes = userStateData.getAttributes()
        // Kotlin's minus returns a new map without these two keys.
        val others = attributes.toMap() - setOf("uid", "identities")
        return buildIdentifiers(
            attributes.getString("uid"),
            attributes.getMap("identities"),
            others.ifEmpty { null }
        )
    }

    fun buildIdentifiers(
        uid: String?,
        identities: Map<String, Any?>?,
        attributes: Map<String, Any?>?
    ) = CardIdentifiers(uid, identities, attributes)

    /**
     * A JSON object as a map; nested objects become maps and arrays lists.
     */
    fun toMap(json: JSONObject): Map<String, Any?> {
        // LinkedHashMap keeps the keys in the order the JSON key iterator yields them.
        val map = LinkedHashMap<String, Any?>()
        json.keys().forEach { key -> map[key] = toValue(json.opt(key)) }
        return map
    }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.opt(it)) }
        // The JSON null sentinel becomes a real null.
        JSONObject.NULL -> null
        else -> value
    }
}
