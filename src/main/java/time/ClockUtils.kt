/*
 * Clock helpers in milliseconds: GMT now and local now (GMT plus the device's time zone offset),
 * day starts, and the ISO form "yyyy-MM-dd'T'HH:mm:ss'Z'" the weather documents and saved
 * settings use. 0 means an unset time.
 */
package time

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ClockUtils {
    private const val DAY_MS = 86400000L

    fun gmtNow(): Long = System.currentTimeMillis()

    /** The device's time zone offset from GMT now, in ms. */
    fun getTimeZoneOffset(): Long = TimeZone.getDefault().getOffset(gmtNow()).toLong()

    fun localNow(): Long = gmtNow() + getTimeZoneOffset()

    fun localToGmt(localMs: Long, timeZoneOffsetMs: Long): Long = localMs - timeZoneOffsetMs

    fun dayStart(ms: Long): Long = Math.floorDiv(ms, DAY_MS) * DAY_MS

    fun truncateToDay(ms: Long): Long = dayStart(ms)

    /** The GMT time at which the local clock shows hour (fractional) today. */
    fun timeAtLocalHour(hour: Float): Long = localToGmt(dayStart(localNow()) + (hour * 3600000L).toLong(), getTimeZoneOffset())

    fun now(): Long = gmtNow()

    /** The hour of day (0..23) that the local clock shows at GMT time ms. */
    fun getHour(ms: Long): Int = calendar(ms + TimeZone.getDefault().getOffset(ms)).get(Calendar.HOUR_OF_DAY)

    fun formatTimestamp(ms: Long): String = formatGmt(ms)

    fun isUnset(ms: Long): Boolean = ms == 0L

    /** Parses the ISO GMT form; null or empty gives 0 (unset). */
    fun parseGmt(text: String?): Long = if (text.isNullOrEmpty()) 0L else format().parse(text)!!.time

    fun formatGmt(ms: Long): String = format().format(Date(ms))

    fun parseTime(text: String?): Long = parseGmt(text)

    fun formatTime(ms: Long): String = formatGmt(ms)

    /** The weekday of ms as a day key: 0 = Sunday ... 6 = Saturday. */
    fun dayKey(ms: Long): Int = calendar(ms).get(Calendar.DAY_OF_WEEK) - 1

    fun dayOfMonth(ms: Long): Int = calendar(ms).get(Calendar.DAY_OF_MONTH)

    /** The month of ms, 1 = January. */
    fun monthOf(ms: Long): Int = calendar(ms).get(Calendar.MONTH) + 1

    private fun calendar(ms: Long) = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { timeInMillis = ms }

    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
}
