/*
 * Wall-clock time in milliseconds.
 */
package time

object TimeUtil {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
