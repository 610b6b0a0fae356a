/*
 * Day and month names in the app's language: weekday names indexed by the day key (0 = Sunday,
 * time.ClockUtils.dayKey) and month names indexed from 0 = January.
 */
package j5

import i18n.StringUtils

object DateNames {
    private val weekdays = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val months = listOf("January", "February", "March", "April", "May", "June", "July", "August",
        "September", "October", "November", "December")

    fun weekdayNames(): List<String> = weekdays.map { StringUtils.translate(it) }

    fun monthNames(): List<String> = months.map { StringUtils.translate(it) }
}
