/*
 * Stand-in for the engine library's logging functions (rs.core): each prints one line, tagged
 * where a tag is given, to standard output; severe goes to standard error.
 */
@file:JvmName("Log")

package rs.core

private fun line(level: String, tag: String?, message: Any?): String =
    if (tag == null) "$level $message" else "$level $tag: $message"

fun p(message: Any?) = println(line("P", null, message))

fun p(tag: String, message: Any?) = println(line("P", tag, message))

fun d(tag: String, message: Any?) = println(line("D", tag, message))

fun log(message: Any?) = println(line("I", null, message))

fun log(tag: String, message: Any?) = println(line("I", tag, message))

fun logInfo(message: Any?) = println(line("I", null, message))

fun logInfo(tag: String, message: Any?) = println(line("I", tag, message))

fun logDebug(message: Any?) = println(line("D", null, message))

fun logDebug(tag: String, message: Any?) = println(line("D", tag, message))

fun logMessage(message: Any?) = println(line("I", null, message))

fun logTagged(tag: String, message: Any?) = println(line("I", tag, message))

fun mpLog(tag: String, message: Any?) = println(line("I", tag, message))

fun severe(message: Any?) = System.err.println(line("E", null, message))
