/*
 * Stand-in for the crash-report logger: keeps the last value set for each key (under whichever name
 * a caller uses: put*, set*, logInt) and, when an error is reported (report, logError,
 * logException, error, reportError), prints it with those keys to standard error.
 */
package log

import rs.core.severe

object DebugLogger {
    private val values = LinkedHashMap<String, Any?>()

    @JvmStatic
    fun putValue(key: String, value: Any?) {
        synchronized(values) { values[key] = value }
    }

    @JvmStatic fun putBoolean(key: String, value: Boolean) = putValue(key, value)
    @JvmStatic fun putInt(key: String, value: Int) = putValue(key, value)
    @JvmStatic fun putFloat(key: String, value: Float) = putValue(key, value)
    @JvmStatic fun putString(key: String, value: String?) = putValue(key, value)
    @JvmStatic fun putExtra(key: String, value: Any?) = putValue(key, value)
    @JvmStatic fun setBoolean(key: String, value: Boolean) = putValue(key, value)
    @JvmStatic fun setInt(key: String, value: Int) = putValue(key, value)
    @JvmStatic fun setFloat(key: String, value: Float) = putValue(key, value)
    @JvmStatic fun setString(key: String, value: String?) = putValue(key, value)
    @JvmStatic fun setCustomKey(key: String, value: Any?) = putValue(key, value)
    @JvmStatic fun setParam(key: String, value: Any?) = putValue(key, value)
    @JvmStatic fun logInt(key: String, value: Int) = putValue(key, value)

    @JvmStatic
    fun report(error: Throwable) {
        val keys = synchronized(values) { values.toString() }
        severe("report: $error, keys=$keys")
    }

    @JvmStatic fun reportError(error: Throwable) = report(error)
    @JvmStatic fun logException(error: Throwable) = report(error)
    @JvmStatic fun logError(error: Throwable) = report(error)
    @JvmStatic fun logError(message: String) = report(IllegalStateException(message))
    @JvmStatic fun error(error: Throwable) = report(error)
    @JvmStatic fun error(message: String) = report(IllegalStateException(message))

    /** A plain log line that goes along with later reports. */
    @JvmStatic
    fun log(message: String) = rs.core.log("DebugLogger", message)
}
