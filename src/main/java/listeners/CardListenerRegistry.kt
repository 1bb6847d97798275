/*
 * Keeps the internal card listeners of each SDK instance, keyed by instance id, and passes card
 * events out to them. Listeners are called in the order they were registered, on the caller's
 * thread. An instance with none registered gets nothing.
 */
package listeners

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import model.Card
import sdk.SdkInstance

/**
 * The internal listeners of each SDK instance, and the hand-over of cards to them.
 */
object CardListenerRegistry {

    private val internalListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<InternalCardListener>>()

    fun addInternalListener(sdkInstance: SdkInstance, listener: InternalCardListener) {
        // computeIfAbsent and addIfAbsent make registration atomic and ignore a listener already
        // added for that instance.
        internalListeners.computeIfAbsent(sdkInstance.instanceMeta.instanceId) { CopyOnWriteArrayList() }
            .addIfAbsent(listener)
    }

    fun getInternalListeners(sdkInstance: SdkInstance): List<InternalCardListener> =
        internalListeners[sdkInstance.instanceMeta.instanceId] ?: emptyList()

    fun onCardsAvailable(sdkInstance: SdkInstance, cards: List<Card>) {
        getInternalListeners(sdkInstance).forEach { it.onCardsAvailable(cards) }
    }

    fun onCardsCleared(sdkInstance: SdkInstance) {
        getInternalListeners(sdkInstance).forEach { it.onCardsCleared() }
    }
}
