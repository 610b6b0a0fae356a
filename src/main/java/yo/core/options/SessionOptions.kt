/*
 * Options of the current session: when the app last went to the background (0 = not set).
 */
package yo.core.options

object SessionOptions {
    var backgroundTime by longPref("session_backgroundTime", 0L)
}
