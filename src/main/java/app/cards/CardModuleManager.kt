/*
 * Registers the Cards module with ModuleRegistry once per process, using a checked-locked-checked
 * flag. On app background it forwards the event to the card controller of every instance returned
 * by SdkRegistry.
 */
package app.cards

import android.content.Context
import core.SdkRegistry
import logger.Logger
import modules.CoreModule
import registry.ModuleRegistry

/**
 * This class is responsible for initialising and maintaining the Cards module.
 */
object CardModuleManager : CoreModule {

    /**
     * Set only inside the lock, after registration succeeds.
     */
    private var initialised = false

    private val lock = Any()

    fun initialiseModule() {
        if (initialised) {
            return
        }
        synchronized(lock) {
            // The flag is rechecked under the lock, so two racing callers that both passed the
            // first check register only once.
            if (initialised) {
                return
            }
            Logger.print { "CardsCore_2.4.0_CardModuleManager initialiseModule() : Initialising Cards module" }

            ModuleRegistry.registerModule(this)
            initialised = true
        }
    }

    override fun onAppBackground(context: Context) {
        Logger.print { "CardsCore_2.4.0_CardModuleManager onAppBackground() : " }
        SdkRegistry.getInstances().values.forEach {
            // An instance with no controller yet gets one created here, without initialise.
            CardInstanceRegistry.getCardController(it).onAppBackground(context)
        }
    }
}
