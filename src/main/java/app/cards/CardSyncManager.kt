/*
 * Runs card syncs for one SDK instance. It queues IMMEDIATE requests that carry user data while a
 * sync is running. Requests of any other type, or without user data, submit a task at once that
 * reads uid and identities from UserIdentityProvider. An IMMEDIATE request with data is queued if
 * a sync is in progress, skipped if its uid and identities match the last synced values, or
 * otherwise synced with identifiers taken from the data. After each sync the listener is notified
 * and triggerPendingSync pops the next queued request, clearing syncInProgress once the queue is
 * empty. The queue and flag are guarded by a lock on the class object, shared by every instance.
 */
package app.cards

import android.content.Context
import callback.CardListener
import core.UserIdentityProvider
import exceptions.CardAccountDisabledException
import helper.CardUtils
import java.lang.ref.WeakReference
import model.CardIdentifiers
import sdk.SdkInstance
import sync.SyncType
import task.SdkTask
import user.UserStateData

class CardSyncManager(private val sdkInstance: SdkInstance) {

    private val tag = "CardsCore_2.4.0_CardSyncManager"

    /**
     * This is the uid of the most recent sync. shouldTriggerImmediateSync compares against it.
     */
    private var previouslySyncedUid: String? = null

    /**
     * Starts as an empty map, not null. A first request whose identities read back as null
     * therefore counts as changed.
     */
    private var currentIdentifiers: Map<String, Any?>? = emptyMap()

    /**
     * FIFO of IMMEDIATE requests that arrived during a sync. Entries leave from index 0.
     */
    private val pendingImmediateSyncs = mutableListOf<Pair<UserStateData, WeakReference<CardListener>?>>()

    /**
     * True from the submission of a sync task until triggerPendingSync finds the queue empty.
     */
    private var syncInProgress = false

    fun syncCards(
        context: Context,
        syncType: SyncType,
        userStateData: UserStateData?,
        weakReference: WeakReference<CardListener>?
    ) {
        sdkInstance.logger.log {
            "$tag syncCards(): syncType: $syncType, userStateData: $userStateData"
        }
        synchronized(CardSyncManager::class.java) {
            // These requests do not check syncInProgress, so one can start while another sync is
            // running. It sets the flag and bypasses the queue.
            if (syncType != SyncType.IMMEDIATE || userStateData == null) {
                syncInProgress = true
                sdkInstance.taskManager.submit(
                    SdkTask(
                        "CARDS_SYNC_TASK",
                        true
                    ) {
                        fetchUserIdentitiesAndSyncCards(context, syncType, weakReference)
                    }
                )
            } else {
                if (syncInProgress) {
                    sdkInstance.logger.log(4) { "$tag syncCards(): Sync already in progress, adding to pendingImmediateSyncs" }
                    // The request is kept rather than dropped, and its listener is notified when
                    // the entry is drained.
                    pendingImmediateSyncs.add(Pair(userStateData, weakReference))
                    sdkInstance.logger.log(4) { "$tag syncCards(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}" }
                    return
                }
                // On this skip path no fetch happens and the listener is not notified. The
                // submitted triggerPendingSync still runs, and it resets syncInProgress when the
                // queue is empty.
                if (!shouldTriggerImmediateSync(userStateData)) {
                    sdkInstance.logger.log(4) { "$tag syncCards(): user identifiers are unchanged, cancelling sync with $syncType" }
                    sdkInstance.taskManager.submit(
                        SdkTask(
                            "CARDS_SYNC_TASK",
                            true
                        ) {
                            triggerPendingSync(context, syncType)
                        }
                    )
                    return
                }

                sdkInstance.logger.log(4) { "$tag syncCards(): triggering cards sync" }
                // The flag is set before the task is submitted, so an IMMEDIATE request arriving
                // in between is queued.
                syncInProgress = true
                sdkInstance.taskManager.submit(
                    SdkTask(
                        "CARDS_SYNC_TASK",
                        true
                    ) {
                        // Identifiers come from userStateData, which become the last synced values.
                        previouslySyncedUid = userStateData.getAttributes().getString("uid")
                        currentIdentifiers = userStateData.getAttributes().getMap("identities")
                        // These four arguments, ending with CardIdentifiers, resolve to the
                        // private overload that fetches, notifies and drains.
                        syncCards(context, syncType, weakReference, CardUtils.extractIdentifiers(userStateData))
                    }
                )
            }
        }
    }

    /**
     * Returns `true` if the user's uid or identities differ from the last synced values,
     * and a new sync should be triggered. Otherwise, returns `false`.
     */
    private fun shouldTriggerImmediateSync(userStateData: UserStateData): Boolean {
        sdkInstance.logger.log(4) {
            "$tag shouldTriggerImmediateSync(): userStateData: $userStateData"
        }

        // getMap may return null here. The != below uses equals, so a null map against the initial
        // empty map counts as a change.
        val attributesMap = userStateData.getAttributes().getMap("identities")
        val currentUID = userStateData.getAttributes().getString("uid")

        sdkInstance.logger.log(4) {
            "$tag shouldTriggerImmediateSync(): currentIdentifiers: $attributesMap, currentUID: $currentUID"
        }

        // Example: with the last values uid "u1" and identities {a=1}, new data with "u1" and
        // {a=1} returns false, while "u1" with {a=2} returns true.
        return (currentUID != previouslySyncedUid || attributesMap != currentIdentifiers)
    }

    fun fetchUserIdentitiesAndSyncCards(
        context: Context,
        syncType: SyncType,
        weakReference: WeakReference<CardListener>?
    ) {
        sdkInstance.logger.log(4) { "$tag fetchUserIdentitiesAndSyncCards():" }
        // Non-immediate syncs also overwrite the last synced values, so later IMMEDIATE checks
        // compare against what the provider returned.
        currentIdentifiers = UserIdentityProvider.getIdentities(context, sdkInstance)
        sdkInstance.logger.log(4) {
            "$tag fetchUserIdentitiesAndSyncCards(): user identity: $currentIdentifiers"
        }

        previouslySyncedUid = UserIdentityProvider.getUniqueId(context, sdkInstance)
        sdkInstance.logger.log(4) {
            "$tag fetchUserIdentitiesAndSyncCards(): previouslySyncedUID: $previouslySyncedUid"
        }

        syncCards(
            context,
            syncType,
            weakReference,
            buildIdentifiers(previouslySyncedUid, currentIdentifiers)
        )
    }

    /**
     * The third argument is always passed as null from this path.
     */
    private fun buildIdentifiers(uid: String?, identities: Map<String, Any?>?) =
        CardUtils.buildIdentifiers(uid, identities, null)

    private fun syncCards(
        context: Context,
        syncType: SyncType,
        weakReference: WeakReference<CardListener>?,
        cardIdentifiers: CardIdentifiers?
    ) {
        sdkInstance.logger.log {
            "$tag syncCards(): syncType: $syncType, identifiers: $cardIdentifiers"
        }

        // This is false whenever the fetch threw, so the listener then receives hasNewUpdates
        // false.
        val hasNewUpdates = fetchCardsFromServer(context, syncType, cardIdentifiers)
        notifySyncComplete(weakReference, syncType, hasNewUpdates)
        // Each drained entry calls back into syncCards, which drains again. A queue of n entries
        // therefore runs as n nested calls on the same task thread.
        triggerPendingSync(context, syncType)
    }

    fun fetchCardsFromServer(
        context: Context,
        syncType: SyncType,
        cardIdentifiers: CardIdentifiers?
    ): Boolean {
        try {
            val cardRepository = CardInstanceRegistry.getCardRepository(context, sdkInstance)
            val result = cardRepository.syncCards(syncType, cardIdentifiers)

            // Sync is marked completed only when the repository call returns without throwing.
            CardInstanceRegistry.getCardCache(sdkInstance).setSyncCompleted(true)

            // Deliver the synced cards when the inbox is opened.
            if(syncType == SyncType.INBOX_OPEN) {
                CardInstanceRegistry.getCardController(sdkInstance).scheduleCardDelivery(context)
            }

            return result
        } catch (t: Throwable) {
            when (t) {
                is CardAccountDisabledException -> {
                    // A disabled account is logged without its throwable. Every other failure is
                    // logged with it.
                    sdkInstance.logger.log(1) {
                        "$tag fetchCardsFromServer() : Account or SDK Disabled."
                    }
                }

                else -> {
                    sdkInstance.logger.log(1, t) {
                        "$tag fetchCardsFromServer() : "
                    }
                }
            }
        }
        return false
    }

    private fun triggerPendingSync(context: Context, syncType: SyncType) {
        try {
            sdkInstance.logger.log {
                "$tag triggerPendingSync(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
            }

            // The queue and flag are read and changed under the lock syncCards queues under.
            val pair = synchronized(CardSyncManager::class.java) {
                if (pendingImmediateSyncs.isNotEmpty()) {
                    pendingImmediateSyncs.removeAt(0)
                } else {
                    // The flag is cleared only here, under the same lock as the emptiness check. A
                    // request queued by syncCards is therefore either seen by this check or finds
                    // the flag still true.
                    syncInProgress = false
                    null
                }
            }
            if (pair != null) {
                val weakReference = pair.second
                val identifiers = CardUtils.extractIdentifiers(pair.first)
                // As on the direct path, the entry's uid and identities become the last synced values.
                previouslySyncedUid = pair.first.getAttributes().getString("uid")
                currentIdentifiers = pair.first.getAttributes().getMap("identities")
                // Only IMMEDIATE requests are queued, so a drained entry syncs as IMMEDIATE.
                syncCards(context, SyncType.IMMEDIATE, weakReference, identifiers)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag triggerPendingSync(): "
            }
        }
    }

    private fun notifySyncComplete(
        weakReference: WeakReference<CardListener>?,
        syncType: SyncType,
        hasNewUpdates: Boolean
    ) {
        sdkInstance.logger.log {
            "$tag notifySyncComplete(): syncType: $syncType, hasNewUpdates:$hasNewUpdates"
        }
        if (weakReference != null) {
            // Nothing happens when the listener was null or has already been collected.
            weakReference.get()?.onSyncComplete(syncType, hasNewUpdates)
        }
    }
}
