/*
 * Wall-clock time in milliseconds; 0 is an undefined time. Hour ranges may wrap past midnight.
 */
package time

object TimeUtil {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun isUndefined(time: Long): Boolean = time == 0L

    /** Whether [hour] lies in [from, to), the range wrapping past midnight when from > to. */
    @JvmStatic
    fun isHourInRange(hour: Float, from: Float, to: Float): Boolean =
        if (from <= to) hour >= from && hour < to else hour >= from || hour < to
}
