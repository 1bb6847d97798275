// Stand-in for the host SDK's context utilities (not part of this library).
package utils

import android.content.Context

object ContextUtils {
    fun getApplicationContext(context: Context): Context = context.applicationContext
}
