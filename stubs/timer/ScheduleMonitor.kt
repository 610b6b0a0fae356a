/*
 * Stand-in for the engine library's daily schedule: entries (hour, value) in hour order; the value
 * at a moment is that of the latest entry at or before its local hour (before the first entry, the
 * last one of the day before). onChange fires with the entry when the moment moves to another
 * entry.
 */
package timer

import rs.core.event.Signal
import yo.lib.mp.gl.landscape.context.LandscapeContext

class ScheduleEntry(val hour: Float, val value: String)

class ScheduleMonitor {
    val onChange = Signal<ScheduleEntry>()
    private var entries: List<ScheduleEntry> = emptyList()
    private var moment: LandscapeContext.Moment? = null
    private var current: ScheduleEntry? = null

    fun setEntries(value: List<ScheduleEntry>) {
        entries = value.sortedBy { it.hour }
        current = find()
    }

    private val momentListener: (Any?) -> Unit = { check() }

    fun setMoment(value: LandscapeContext.Moment) {
        moment?.onChange?.remove(momentListener)
        moment = value
        value.onChange.add(momentListener)
        current = find()
    }

    private fun find(): ScheduleEntry? {
        val hour = moment?.localTime ?: return null
        return entries.lastOrNull { it.hour <= hour } ?: entries.lastOrNull()
    }

    fun getValue(): String? = current?.value

    /** Re-reads the moment; dispatches onChange when the value moved to another entry. */
    fun check() {
        val next = find()
        if (next === current) return
        current = next
        if (next != null) onChange.dispatch(next)
    }

    fun dispose() {
        moment?.onChange?.remove(momentListener)
        onChange.removeAll()
    }
}
