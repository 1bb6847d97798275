// Stand-in for the host SDK's logger (not part of this library): levelled messages to android.util.Log.
package logger

import android.util.Log

/**
 * Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose.
 */
class Logger(private val tag: String) {

    fun log(logLevel: Int = 3, tr: Throwable? = null, message: () -> String) = write(tag, logLevel, tr, message)

    companion object {
        fun print(logLevel: Int = 3, tr: Throwable? = null, message: () -> String) =
            write("Sdk", logLevel, tr, message)

        private fun write(tag: String, logLevel: Int, tr: Throwable?, message: () -> String) {
            val priority = when (logLevel) {
                1 -> Log.ERROR
                2 -> Log.WARN
                3 -> Log.INFO
                4 -> Log.DEBUG
                else -> Log.VERBOSE
            }
            val text = if (tr == null) message() else message() + "\n" + Log.getStackTraceString(tr)
            Log.println(priority, tag, text)
        }
    }
}
