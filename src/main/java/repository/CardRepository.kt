/*
 * Coordinates the remote and local sources for one SDK instance. syncCards pulls the config and
 * cards, while syncDeletedCards and syncStats push queued local data. Each push removes local
 * entries only after the server call returns, so a failed call leaves them queued for the next
 * try.
 */
package repository

import exceptions.CardAccountDisabledException
import local.CardLocalSource
import model.CardIdentifiers
import remote.CardRemoteSource
import sdk.SdkInstance
import sync.SyncType
import utils.CoreUtils

/**
 * The cards of one SDK instance: synced from the server, kept in [localSource].
 */
class CardRepository(
    private val remoteSource: CardRemoteSource,
    val localSource: CardLocalSource,
    private val sdkInstance: SdkInstance
) {

    private val tag = "CardsCore_2.4.0_CardRepository"

    fun isModuleEnabled() = localSource.getConfig().isEnabled

    fun getLastStatsSyncTime() = localSource.getLastStatsSyncTime()

    fun getConfig() = localSource.getConfig()

    /**
     * Stores the config and cards the server sent; true when a card was added, changed or removed.
     *
     * @throws CardAccountDisabledException when the server answers that cards are disabled.
     */
    fun syncCards(syncType: SyncType, cardIdentifiers: CardIdentifiers?): Boolean {
        val (config, cards) = remoteSource.syncCards(syncType, cardIdentifiers)
        // The config is saved before the enabled check. A disabled answer is therefore stored and
        // isModuleEnabled reports false afterwards, while the stored cards stay untouched.
        localSource.saveConfig(config)
        if (!config.isEnabled) {
            throw CardAccountDisabledException()
        }
        return localSource.saveCards(cards)
    }

    /**
     * Reports the deleted cards not yet reported, then forgets them.
     */
    fun syncDeletedCards() {
        val ids = localSource.getDeletedIds()
        sdkInstance.logger.log { "$tag syncDeletedCards() : ${ids.size} deleted cards" }
        if (ids.isEmpty()) return
        remoteSource.reportDeletedCards(ids)
        localSource.removeDeletedIds(ids)
    }

    /**
     * Sends the pending stats, clears them and stores now as the last stats sync time.
     */
    fun syncStats() {
        val stats = localSource.getStats()
        sdkInstance.logger.log { "$tag syncStats() : ${stats.size} stats" }
        if (stats.isNotEmpty()) {
            remoteSource.reportStats(stats.values)
            localSource.removeStats(stats.keys)
        }
        // The sync time is recorded even when there was nothing to send; a failed report throws
        // before this line.
        localSource.setLastStatsSyncTime(CoreUtils.getCurrentTime())
    }
}
