package model

/**
 * Who the cards are synced for: the user's unique id, identities and any other attributes of the
 * user's state.
 */
data class CardIdentifiers(
    val uid: String?,
    val identities: Map<String, Any?>?,
    val attributes: Map<String, Any?>?
)
