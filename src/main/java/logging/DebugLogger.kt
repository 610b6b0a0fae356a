/*
 * Crash-report notes: keeps the last value put under each key, and logs an error or a reported
 * exception together with those values.
 */
package logging

import rs.core.severe

object DebugLogger {
    private val values = LinkedHashMap<String, String?>()

    @JvmStatic
    fun putValue(key: String, value: Any?) {
        values[key] = value?.toString()
    }

    @JvmStatic
    fun putString(key: String, value: String?) = putValue(key, value)

    @JvmStatic
    fun putFloat(key: String, value: Float) = putValue(key, value)

    @JvmStatic
    fun putInt(key: String, value: Int) = putValue(key, value)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = putValue(key, value)

    @JvmStatic
    fun error(message: String) {
        severe("$message $values")
    }

    @JvmStatic
    fun report(e: Throwable) {
        severe("${e.message} $values")
    }
}
