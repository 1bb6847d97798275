package model

/**
 * One card as the server sends it and the device keeps it. [expiresAt] is a time in milliseconds,
 * 0 when the card does not expire; [delivered] is set once the card was handed to the inbox.
 */
data class Card(
    val id: String,
    val category: String,
    val metadata: Map<String, Any?>,
    val expiresAt: Long,
    val delivered: Boolean = false
)
