/*
 * Card operations over one SDK instance's local store, which each call looks up through the
 * instance registry. Results go to the internal listeners through CardListenerRegistry. deliver
 * and refresh send cards, clear only notifies, and cleanUp only deletes expired cards.
 */
package repository

import analytics.PropertiesBuilder
import android.content.Context
import app.cards.CardInstanceRegistry
import app.cards.addCategoryProperties
import listeners.CardListenerRegistry
import sdk.SdkInstance
import utils.CoreUtils

/**
 * What the module does with the cards stored for an SDK instance; holds no state between calls.
 */
class CardActions(private val sdkInstance: SdkInstance) {

    private val tag = "CardsCore_2.4.0_CardActions"

    /**
     * Hands the stored cards not yet delivered to the internal listeners, marks them delivered and
     * records a "delivered" stat for each.
     */
    fun deliver(context: Context) {
        val localSource = CardInstanceRegistry.getCardRepository(context, sdkInstance).localSource
        val cards = localSource.getCards().filter { !it.delivered }
        sdkInstance.logger.log { "$tag deliver() : ${cards.size} cards" }
        if (cards.isEmpty()) return
        // Listeners get copies already marked delivered, which match the store once markDelivered
        // runs. If a listener throws, the marks and stats are skipped and the cards stay
        // undelivered for the next call.
        CardListenerRegistry.onCardsAvailable(sdkInstance, cards.map { it.copy(delivered = true) })
        localSource.markDelivered(cards.map { it.id })
        // All stats from one call share a single timestamp.
        val now = CoreUtils.getCurrentTime()
        cards.forEach { card ->
            val properties = PropertiesBuilder()
            addCategoryProperties(card.metadata, card.category, properties)
            localSource.addStat(EVENT_DELIVERED, card.id, properties.build(), now)
        }
    }

    /**
     * Empties what the internal listeners hold for the last session.
     */
    fun clear(context: Context) {
        sdkInstance.logger.log { "$tag clear() : " }
        CardListenerRegistry.onCardsCleared(sdkInstance)
    }

    /**
     * Hands all stored cards to the internal listeners again.
     */
    fun refresh(context: Context) {
        val cards = CardInstanceRegistry.getCardRepository(context, sdkInstance).localSource.getCards()
        sdkInstance.logger.log { "$tag refresh() : ${cards.size} cards" }
        // Unlike deliver, this also sends cards already delivered, records no stats and changes no
        // delivered mark.
        CardListenerRegistry.onCardsAvailable(sdkInstance, cards)
    }

    /**
     * Removes the expired cards and queues their ids to be reported as deleted.
     */
    fun cleanUp(context: Context) {
        val localSource = CardInstanceRegistry.getCardRepository(context, sdkInstance).localSource
        val now = CoreUtils.getCurrentTime()
        // The range 1..now skips 0, which means the card never expires. Example: with now 1000,
        // expiresAt 0 and 1500 are kept, while 500 and 1000 are removed.
        val expired = localSource.getCards().filter { it.expiresAt in 1..now }.map { it.id }
        sdkInstance.logger.log { "$tag cleanUp() : expired cards: $expired" }
        localSource.deleteCards(expired)
    }

    private companion object {
        const val EVENT_DELIVERED = "delivered"
    }
}
