/*
 * Stand-in for the analytics service: each event (a name and optional parameters) is printed as
 * one log line; nothing is sent.
 */
package analytics

import rs.core.log

object Analytics {
    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<out String?, Any?>? = null) {
        log("analytics", if (params == null) name else "$name $params")
    }
}
