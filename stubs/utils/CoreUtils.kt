// Stand-in for the host SDK's utilities (not part of this library).
package utils

object CoreUtils {
    /** Wall-clock time in milliseconds. */
    fun getCurrentTime() = System.currentTimeMillis()
}
