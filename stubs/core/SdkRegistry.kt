// Stand-in for the host SDK's registry of instances (not part of this library).
package core

import java.util.concurrent.ConcurrentHashMap
import sdk.SdkInstance

object SdkRegistry {

    private val instances = ConcurrentHashMap<String, SdkInstance>()

    /** Called by the host once it created an instance. */
    fun addInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
    }

    fun getInstances(): Map<String, SdkInstance> = instances
}
