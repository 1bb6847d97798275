/*
 * An immutable config value. The default interval of 86,400,000 ms also fills in when the server
 * reply or the preferences lack one.
 */
package repository

/**
 * The cards config the server sends with a sync: whether cards are enabled for the account and how
 * often, in milliseconds, the card stats are sent.
 */
class CardConfig(val isEnabled: Boolean, private val statsSyncInterval: Long) {

    fun getStatsSyncInterval() = statsSyncInterval

    companion object {
        /** Used until the server sent an interval: one day. */
        const val DEFAULT_STATS_SYNC_INTERVAL = 24 * 60 * 60 * 1000L
    }
}
