/*
 * Formats a message with printf-style arguments, independent of the device's locale.
 */
package app.util

import java.util.Locale

object StringFormatter {
    fun format(message: String, vararg args: Any?): String = String.format(Locale.US, message, *args)
}
