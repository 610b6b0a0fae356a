/*
 * The user's own weather report: the reported type and how long it is kept from the moment it was
 * saved. It lives in the options store; save() writes it, clear() withdraws it. Once its keep time
 * has passed it counts as empty.
 */
package report

import time.TimeUtil
import yo.core.options.longPref
import yo.core.options.stringPref

object WeatherReports {
    val current = WeatherReport()
}

class WeatherReport {
    private var storedTypeId by stringPref("weatherReport_typeId", null)
    private var storedKeepMs by longPref("weatherReport_keepMs", 0L)
    private var storedTime by longPref("weatherReport_time", 0L)

    private var pendingTypeId: String? = null
    val typeId: String?
        get() {
            load()
            return pendingTypeId
        }
    private var keepMs = 0L
    private var loaded = false

    private fun load() {
        if (loaded) return
        loaded = true
        pendingTypeId = storedTypeId
        keepMs = storedKeepMs
    }

    fun setTypeId(id: String) {
        load()
        pendingTypeId = id
    }

    fun setKeepMs(ms: Long) {
        load()
        keepMs = ms
    }

    fun isEmpty(): Boolean {
        load()
        return pendingTypeId == null || TimeUtil.now() > storedTime + keepMs
    }

    fun save() {
        load()
        storedTypeId = pendingTypeId
        storedKeepMs = keepMs
        storedTime = TimeUtil.now()
    }

    fun clear() {
        loaded = true
        pendingTypeId = null
        keepMs = 0L
        save()
    }
}
