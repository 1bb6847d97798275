/*
 * Every method is synchronized on the storage, so deliveries, clears and reads never interleave,
 * and a read hands out a copy of the cards in delivery order.
 */
package storage

import android.content.Context
import listeners.InternalCardListener
import model.Card
import sdk.SdkInstance

/**
 * The cards handed to one SDK instance's inbox in this session, for the inbox to read. It keeps no
 * context, so it may live as long as the process.
 */
class CardStorage(context: Context, private val sdkInstance: SdkInstance) : InternalCardListener {

    /**
     * Keyed by card id in first-delivery order: a card delivered again replaces its entry but
     * keeps its place.
     */
    private val cards = LinkedHashMap<String, Card>()

    @Synchronized
    override fun onCardsAvailable(cards: List<Card>) {
        cards.forEach { this.cards[it.id] = it }
        // Logs every stored id after the merge, not only the ids that just arrived.
        sdkInstance.logger.log { "CardsCore_2.4.0_CardStorage onCardsAvailable() : ${this.cards.keys}" }
    }

    @Synchronized
    override fun onCardsCleared() {
        cards.clear()
    }

    @Synchronized
    fun getCards(): List<Card> = cards.values.toList()
}
