// Stand-in for the host SDK's user identity store (not part of this library): the current user's
// uid and identities per instance, as the host sets them, and the device info.
package core

import android.content.Context
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import sdk.SdkInstance

class DeviceInfo(val manufacturer: String, val model: String, val osVersion: Int)

object UserIdentityProvider {

    private val users = ConcurrentHashMap<String, Pair<String?, Map<String, Any?>?>>()

    /** Called by the host when the user logs in or changes. */
    fun setUser(sdkInstance: SdkInstance, uid: String?, identities: Map<String, Any?>?) {
        users[sdkInstance.instanceMeta.instanceId] = Pair(uid, identities)
    }

    fun getUniqueId(context: Context, sdkInstance: SdkInstance): String? =
        users[sdkInstance.instanceMeta.instanceId]?.first

    fun getIdentities(context: Context, sdkInstance: SdkInstance): Map<String, Any?>? =
        users[sdkInstance.instanceMeta.instanceId]?.second

    fun getDeviceInfo(context: Context, sdkInstance: SdkInstance) =
        DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
}
