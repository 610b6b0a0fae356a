/*
 * Time stamps in ms for the landscape's away-time checks, number formatting for debug text, and a
 * count as the rows show it: 1234 as "1.2K", a million and more as "1.2M".
 */
package common

import java.util.Locale

object Counts {
    fun now(): Long = System.currentTimeMillis()

    fun format(value: Float, pattern: String): String = String.format(Locale.US, pattern, value)

    fun format(count: Int): String = when {
        count >= 1_000_000 -> String.format(Locale.US, "%.1fM", count / 1_000_000f)
        count >= 1_000 -> String.format(Locale.US, "%.1fK", count / 1_000f)
        else -> count.toString()
    }
}
