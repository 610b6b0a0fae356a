/*
 * Time stamps in ms for the landscape's away-time checks, and number formatting for debug text.
 */
package common

import java.util.Locale

object Counts {
    fun now(): Long = System.currentTimeMillis()

    fun format(value: Float, pattern: String): String = String.format(Locale.US, pattern, value)
}
