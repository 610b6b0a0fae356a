/*
 * Events of an arena's actors and scripts (e.g. "appear"), dispatched to listeners in order.
 */
package arena.script

import rs.core.event.Signal

class ActorEventDispatcher {
    open class Event(val type: String, val source: Any?, val isPersistent: Boolean = false)

    val onEvent = Signal<Event>()

    fun dispatch(e: Event) {
        onEvent.dispatch(e)
    }
}
