/*
 * Stand-in for the engine library's logger settings: rd is the developer-build switch that turns on
 * extra logging and debug shortcuts; it is off unless a caller turns it on.
 */
package rs.core

object MpLogger {
    @JvmField
    var rd = false
}
