/*
 * Routes app lifecycle events for one SDK instance into card work. Background handling checks that
 * the module is enabled, then submits two tasks: one syncs deleted cards and one syncs stats only
 * when the interval check allows it. App open resets the cache's open state before asking the
 * owned CardSyncManager for an APP_OPEN sync. App launch runs cleanUp before clear. Delivery,
 * clear, refresh and cleanup each build a fresh CardActions, so no state carries over between
 * those calls. initialise creates the storage at most once per controller.
 */
package app.cards

import android.content.Context
import callback.CardListener
import java.lang.ref.WeakReference
import listeners.CardListenerRegistry
import repository.CardActions
import repository.CardSyncChecker
import sdk.SdkInstance
import storage.CardStorage
import sync.SyncType
import task.SdkTask
import user.UserStateData
import utils.CoreUtils

/**
 * This class is responsible for handling card calls based on SDK instance.
 */
class CardController(private val sdkInstance: SdkInstance) {

    private val tag = "CardsCore_2.4.0_CardController"

    /**
     * Owned by this controller, so the in-flight and queued sync state it keeps is per controller.
     */
    private val syncManager = CardSyncManager(sdkInstance)

    /**
     * Stays null until initialise runs. It is then created once and registered as an internal
     * listener for this instance.
     */
    private var cardStorage: CardStorage? = null

    fun initialise(context: Context) {
        // Locking on the controller keeps two concurrent first calls from building two storages
        // and registering two listeners.
        synchronized(this) {
            sdkInstance.logger.log { "$tag initialise() : Initialising Controller for instance" }
            if (cardStorage == null) {
                cardStorage = CardStorage(context, sdkInstance)
                // Non-null here because it was assigned just above under the same lock.
                CardListenerRegistry.addInternalListener(sdkInstance, cardStorage!!)
            }
        }
    }

    fun onAppBackground(context: Context) {
        try {
            val cardRepository = CardInstanceRegistry.getCardRepository(context, sdkInstance)
            // When the module is disabled, neither background task is submitted.
            if (!cardRepository.isModuleEnabled()) {
                sdkInstance.logger.log {
                    "$tag onAppBackground() : SDK disabled."
                }
                return
            }
            // Each task is submitted separately, so a failure inside one task does not stop the
            // other from being queued.
            sdkInstance.taskManager.submit(
                SdkTask(
                    "CARDS_SYNC_DELETED_CARDS_TASK",
                    true
                ) {
                    cardRepository.syncDeletedCards()
                }
            )

            sdkInstance.taskManager.submit(
                SdkTask("CARDS_SYNC_STATS_TASK",
                    true
                ) {
                    syncStatsIfRequired(context)
                }
            )
        } catch (t: Throwable) {
            // Any Throwable is logged at level 1 and swallowed, including one from the repository
            // lookup, so it does not reach the lifecycle caller.
            sdkInstance.logger.log(1, t) {
                "$tag onAppBackground() : "
            }
        }
    }

    fun onAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // The cache is told about the app open before the sync is queued.
        CardInstanceRegistry.getCardCache(sdkInstance).onAppOpen()
        syncCards(context, SyncType.APP_OPEN)
    }

    /**
     * Syncs user cards from server based on the sync type.
     */
    fun syncCards(
        context: Context,
        syncType: SyncType,
        cardListener: CardListener? = null,
        userStateData: UserStateData? = null
    ) {
        sdkInstance.logger.log { "$tag syncCards() : Will attempt to sync cards, sync type: $syncType" }
        // The listener is wrapped in a WeakReference, so a pending sync does not keep it
        // reachable. A null listener gives a reference whose get() returns null.
        syncManager.syncCards(context, syncType, userStateData, WeakReference(cardListener))
    }

    private fun syncStatsIfRequired(context: Context) {
        try {
            val cardRepository = CardInstanceRegistry.getCardRepository(context, sdkInstance)
            // The decision is delegated to CardSyncChecker using the last stats sync time, the
            // configured stats interval and the current time.
            val shouldSync = CardSyncChecker(sdkInstance.logger)
                .shouldSyncStats(
                    cardRepository.getLastStatsSyncTime(),
                    cardRepository.getConfig().getStatsSyncInterval(),
                    CoreUtils.getCurrentTime()
                )
            if (!shouldSync) {
                sdkInstance.logger.log {
                    "$tag syncStatsIfRequired() : Will not sync stats now"
                }
                return
            }
            // This runs on the task thread started from onAppBackground.
            cardRepository.syncStats()
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) {
                "$tag syncStatsIfRequired() : "
            }
        }
    }

    fun scheduleCardDelivery(context: Context) {
        // Delivery is submitted through submitDelayed rather than run inline. The delay itself is
        // set by the task manager.
        sdkInstance.taskManager.submitDelayed(
            SdkTask(
                "CARD_DELIVERY_TASK",
                true
            ) {
                CardActions(sdkInstance).deliver(context)
            }
        )
    }

    fun clearCards(context: Context) {
        CardActions(sdkInstance).clear(context)
    }

    fun refreshCards(context: Context) {
        CardActions(sdkInstance).refresh(context)
    }

    fun onAppLaunch(context: Context) {
        // Cleanup runs before clear for each launch.
        cleanUpCards(context)
        clearCards(context)
    }

    fun cleanUpCards(context: Context) {
        CardActions(sdkInstance).cleanUp(context)
    }
}
