/*
 * Events of an arena's actors and scripts (e.g. "appear"), dispatched to listeners in order. A
 * persistent event is also kept, so it can be asked for after it was sent.
 */
package arena.script

import rs.core.event.Signal

class ActorEventDispatcher {
    open class Event(val type: String, val source: Any?, val isPersistent: Boolean = false)

    val onEvent = Signal<Event>()
    private val persistent = LinkedHashMap<String, Event>()

    fun dispatch(e: Event) {
        if (e.isPersistent) persistent[e.type] = e
        onEvent.dispatch(e)
    }

    fun getPersistent(type: String): Event? = persistent[type]
}
