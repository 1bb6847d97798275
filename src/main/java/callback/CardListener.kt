package callback

import sync.SyncType

/**
 * Hears that a cards sync requested by the app completed. It is held weakly by the module, so the
 * caller keeps it alive until it is called; it is called on the SDK's worker thread.
 */
fun interface CardListener {

    /**
     * @param hasNewUpdates true when the sync added, changed or removed a card.
     */
    fun onSyncComplete(syncType: SyncType, hasNewUpdates: Boolean)
}
