// Stand-in for the host SDK's module registry (not part of this library): keeps the modules and
// hands them the app's lifecycle events.
package registry

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import modules.CoreModule

object ModuleRegistry {

    private val modules = CopyOnWriteArrayList<CoreModule>()

    fun registerModule(module: CoreModule) {
        modules.addIfAbsent(module)
    }

    /** Called by the host when the app goes to the background. */
    fun onAppBackground(context: Context) {
        modules.forEach { it.onAppBackground(context) }
    }
}
