/*
 * Wall-clock time in milliseconds; 0 is an undefined time.
 */
package time

object TimeUtil {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun isUndefined(time: Long): Boolean = time == 0L
}
