/*
 * Shifts the timestamps in weather JSON so that debug data appears current.
 * adjustCurrentDomStartTime moves a current-weather document by the gap between its observation
 * time and a target time. adjustForecastDomStartTime moves every forecast interval, and the
 * document-level times, by one offset built from the local hour. Both return new JsonObjects built
 * from mutable copies, and both throw IllegalStateException when a required nested object is
 * missing.
 */
package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import time.ClockUtils

import rs.core.json.JsonUtils

object DebugWeatherUtil {
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, toMs: Long): JsonObject {
        val out = json.toMutableMap()
        // This is the offset that would put observationTime on toMs. For an observation at 10:00
        // and toMs at 13:00 it is three hours, which is added to downloadTime and to
        // updateTime.value, while observationTime itself is left unchanged.
        val shift = toMs - ClockUtils.parseTime(JsonUtils.findString(JsonUtils.findObject(json, "observationTime"), "value"))
        JsonUtils.setString(out, "downloadTime", ClockUtils.formatTime(ClockUtils.parseTime(JsonUtils.findString(json, "downloadTime")) + shift))
        val timeMs = ClockUtils.parseTime(JsonUtils.findString(JsonUtils.findObject(json, "updateTime"), "value")) + shift
        val currentTime = JsonUtils.findObject(json, "updateTime") ?: throw IllegalStateException("Required value was null.")
        val updateTime = currentTime.toMutableMap()
        JsonUtils.setString(updateTime, "value", ClockUtils.formatTime(timeMs))
        // The nested updateTime object is replaced by an updated copy rather than edited in place.
        out["updateTime"] = JsonObject(updateTime)
        return JsonObject(out)
    }

    @JvmStatic
    fun adjustForecastDomStartTime(json: JsonObject, currentLocalHour: Float): JsonObject {
        val out = json.toMutableMap()
        val intervals0 = JsonUtils.findObject(json, "intervals") ?: throw IllegalStateException("Required value was null.")
        val intervals = intervals0.toMutableMap()
        out["intervals"] = JsonObject(intervals)

        val sourceIntervals = JsonUtils.findArray(intervals0, "interval") ?: throw IllegalStateException("Required value was null.")
        val shiftedIntervals = sourceIntervals.toMutableList()
        shiftedIntervals.clear()
        JsonUtils.setElement(intervals, "interval", JsonArray(shiftedIntervals))
        // An empty interval array makes this index throw.
        val firstInterval = sourceIntervals[0] as JsonObject
        val firstTime = ClockUtils.parseTime(JsonUtils.findString(firstInterval, "start"))
        // Shift added to every timestamp of the forecast
        val horizonTime = ClockUtils.truncateToDay(ClockUtils.timeAtLocalHour(currentLocalHour)) - ClockUtils.truncateToDay(firstTime)
        // Worked example: if the two truncated times differ by two days (172,800,000 ms) and
        // currentLocalHour is 6.5, the offset is 172,800,000 − 23,400,000 = 149,400,000 ms.
        val shift = horizonTime - (3600000L * currentLocalHour).toLong()
        for (i in sourceIntervals.indices) {
            val interval1 = sourceIntervals[i] as JsonObject
            val intervalTimeShift1 = shift + ClockUtils.parseTime(JsonUtils.findString(interval1, "start"))
            val interval1out = interval1.toMutableMap()
            JsonUtils.setString(interval1out, "start", ClockUtils.formatTime(intervalTimeShift1))
            val finishTimeStr0: String? = JsonUtils.findString(interval1, "finish")
            // Only the start is required; an interval without a finish time still has none after
            // the shift.
            if (finishTimeStr0 != null) {
                JsonUtils.setString(interval1out, "finish", ClockUtils.formatTime(ClockUtils.parseTime(finishTimeStr0) + shift))
            }
            shiftedIntervals.add(JsonObject(interval1out))
        }
        JsonUtils.setString(out, "downloadTime", ClockUtils.formatTime(ClockUtils.parseTime(JsonUtils.findString(json, "downloadTime")) + shift))
        JsonUtils.setString(intervals, "finish", ClockUtils.formatTime(ClockUtils.parseTime(JsonUtils.findString(intervals0, "finish")) + shift))
        // Copies the named outer object with its "value" moved by shift and stores the
        // copy in out. A missing outer object throws IllegalStateException.
        val adjustTime = fun (outerPropName: String, propName: String) {
            val pathMs = ClockUtils.parseTime(JsonUtils.findString(JsonUtils.findObject(json, outerPropName), "value")) + shift
            val currentTime = JsonUtils.findObject(json, outerPropName) ?: throw IllegalStateException("Required value was null.")
            val updateTime = currentTime.toMutableMap()
            JsonUtils.setString(updateTime, "value", ClockUtils.formatTime(pathMs))
            out[propName] = JsonObject(updateTime)
        }

        adjustTime("updateTime", "updateTime")
        adjustTime("lastUpdateTime", "lastUpdateTime")
        adjustTime("nextUpdateTime", "nextUpdateTime")
        return JsonObject(out)
    }
}
