package listeners

import model.Card

/**
 * A part of the module that is handed the cards of its SDK instance.
 */
interface InternalCardListener {

    /** Cards to show, new or again; a card replaces an earlier one with the same id. */
    fun onCardsAvailable(cards: List<Card>)

    /** The cards held for the last session are to be dropped. */
    fun onCardsCleared()
}
