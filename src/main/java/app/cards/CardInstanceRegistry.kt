/*
 * Keeps process-wide maps from SDK instance id to one card cache, one controller and one
 * repository, each created lazily on first request. The three getters share one double-checked
 * pattern: a lock-free read, then a second read and a create-if-missing step under the class lock.
 * Concurrent first callers for the same id therefore get the same object. Repositories pair a
 * remote source, built on an API with device info, with a local source, both over the application
 * context.
 */
package app.cards

import android.content.Context
import core.UserIdentityProvider
import java.util.concurrent.ConcurrentHashMap
import local.CardLocalSource
import remote.CardApi
import remote.CardRemoteSource
import repository.CardCache
import repository.CardRepository
import sdk.SdkInstance
import utils.ContextUtils

internal object CardInstanceRegistry {

    /**
     * Keyed by instanceMeta.instanceId, as are the other two maps.
     */
    private val cardCaches: MutableMap<String, CardCache> = ConcurrentHashMap()

    private val cardControllers: MutableMap<String, CardController> = ConcurrentHashMap()

    private val cardRepositories: MutableMap<String, CardRepository> = ConcurrentHashMap()

    fun getCardCache(sdkInstance: SdkInstance): CardCache {
        val instanceId = sdkInstance.instanceMeta.instanceId
        var instance = cardCaches[instanceId]
        if (instance == null) {
            // All three getters use this one class lock, so creating any entry briefly blocks
            // first-time creation of the others.
            synchronized(CardInstanceRegistry::class.java) {
                instance = cardCaches[instanceId]
                if (instance == null) {
                    instance = CardCache()
                }
                // The put also runs when the re-read found an entry, and then it rewrites the same
                // object.
                cardCaches[instanceId] = instance!!
            }
        }

        return instance!!
    }

    fun getCardController(sdkInstance: SdkInstance): CardController {
        val instanceId = sdkInstance.instanceMeta.instanceId
        var instance = cardControllers[instanceId]
        if (instance == null) {
            synchronized(CardInstanceRegistry::class.java) {
                instance = cardControllers[instanceId]
                if (instance == null) {
                    // initialise is not called here, so the controller's storage stays unset until
                    // a caller invokes it.
                    instance = CardController(sdkInstance)
                }
                cardControllers[instanceId] = instance!!
            }
        }

        return instance!!
    }

    /**
     * The context is only used on first creation. Later calls, even with another context, return
     * the repository built from the first one.
     */
    fun getCardRepository(context: Context, sdkInstance: SdkInstance): CardRepository {
        val instanceId = sdkInstance.instanceMeta.instanceId
        var instance = cardRepositories[instanceId]
        if (instance == null) {
            synchronized(CardInstanceRegistry::class.java) {
                instance = cardRepositories[instanceId]
                if (instance == null) {
                    instance = createRepository(context, sdkInstance)
                }
                cardRepositories[instanceId] = instance!!
            }
        }

        return instance!!
    }

    private fun createRepository(context: Context, sdkInstance: SdkInstance): CardRepository {
        // The sources are built over the application context because the repository lives in a
        // process-wide map.
        val applicationContext = ContextUtils.getApplicationContext(context)
        val remoteSource = CardRemoteSource(
            CardApi(
                sdkInstance,
                UserIdentityProvider.getDeviceInfo(applicationContext, sdkInstance)
            ),
            sdkInstance
        )
        val localSource = CardLocalSource(applicationContext, sdkInstance)
        return CardRepository(remoteSource, localSource, sdkInstance)
    }
}
