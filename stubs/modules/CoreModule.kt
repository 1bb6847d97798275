// Stand-in for the host SDK's module contract (not part of this library).
package modules

import android.content.Context

interface CoreModule {
    fun onAppBackground(context: Context)
}
