/*
 * Holds a time-limited discount: an id whose percent comes from the fixed table in the companion,
 * and a GMT expiry. initWithDurationDays or readJson sets the expiry, isActive checks it against
 * the current time, and writeJson saves both fields under "localDiscount" once the expiry is set.
 */
package yo.lib.mp.model

import f5.Counts
import kotlinx.serialization.json.JsonElement
import time.ClockUtils
import rs.core.json.JsonUtils

class LocalDiscount {
    lateinit var yearDiscountId: String
    var expirationGmt: Long = 0L

    /**
     * Returns discount percent based on model settings:
     * - id
     *
     * The method throws if the model state is invalid
     *
     * @throws IllegalStateException
     */
    fun getValuePercent(): Int {
        // An id other than "yearly_40_off" yields 0 and the exception below; an id that was never
        // assigned throws before that.
        val percent = findDiscountPercent(yearDiscountId)
        if (percent == 0) {
            throw IllegalStateException("Unexpected id=${yearDiscountId}")
        }
        return percent
    }

    fun initWithDurationDays(durationDays: Long) {
        val timeZone = ClockUtils.getTimeZoneOffset()
        // For example, durationDays = 7 puts the expiry eight days after today's day start, so the
        // discount lasts the rest of today plus seven full days.
        val expirationMoment = ClockUtils.dayStart(ClockUtils.localNow()) + (durationDays + 1) * 86400000L
        expirationGmt = ClockUtils.localToGmt(expirationMoment, timeZone)
    }

    fun isActive(): Boolean = !ClockUtils.isUnset(expirationGmt) && expirationGmt > ClockUtils.gmtNow()

    fun readJson(rootElement: JsonElement?) {
        val obj = JsonUtils.getElement(rootElement, "localDiscount") ?: return
        yearDiscountId = checkNotNull(JsonUtils.getString(obj, "id"))
        expirationGmt = ClockUtils.parseGmt(JsonUtils.getString(obj, "expirationGmt"))
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        Counts.instance().check();
        // When the expiry is unset, parent is left untouched; otherwise yearDiscountId must
        // already be assigned.
        if (ClockUtils.isUnset(expirationGmt)) return
        val obj = JsonUtils.getOrCreateMap(parent, "localDiscount")
        JsonUtils.putString(obj, "id", yearDiscountId)
        JsonUtils.putString(obj, "expirationGmt", ClockUtils.formatGmt(expirationGmt))
    }

    companion object {
        fun isDiscountKnown(id: String): Boolean {
            return findDiscountPercent(id) != 0
        }

        fun findDiscountPercent(id: String): Int {
            if (id == "yearly_40_off") {
                return 40
            }
            return 0
        }
    }
}
