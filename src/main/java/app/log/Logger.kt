/*
 * Gates tagged log output behind two flags: info and error print only while enabled is true, and
 * debug also requires verbose.
 */
package app.log

import app.util.StringFormatter
import rs.core.p
import rs.core.severe

object Logger {
    @JvmField
    var enabled = false
    @JvmField
    var verbose = false

    @JvmStatic
    fun info(tag: String, message: String, vararg args: Any?) {
        if (!enabled) return;
        // Formatting runs only when arguments are given, so a message with no args is printed
        // exactly as written.
        val s = if (args.isNotEmpty()) StringFormatter.format(message, *args) else message
        p(tag, s)
    }

    @JvmStatic
    fun debug(tag: String, message: String, vararg args: Any?) {
        if (!enabled || !verbose) return;
        val s = if (args.isNotEmpty()) StringFormatter.format(message, *args) else message
        p(tag, s)
    }

    fun error(tag: String, message: String, vararg args: Any?) {
        if (!enabled) return;
        val s = if (args.isNotEmpty()) StringFormatter.format(message, *args) else message
        severe(tag+": " + s)
    }

}
