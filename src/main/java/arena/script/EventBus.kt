/*
 * The arena's notice board. A posted event goes at once (or after a delay) to the listeners of its
 * name and to those listening to every event; an enabled event also stays on the board as a state
 * ("the milk bowl is out", "grandpa is fishing") until it is removed. has tells whether an event
 * is on the board or still waiting for its delay. Delays run on arena time through tick. request
 * asks for a partner in a common scene: "interaction_request", answered by "interaction_response".
 */
package arena.script

class EventBus {
    /** [value] is a small answer or mode the event carries; [enabled] keeps it on the board. */
    open class Event(val name: String, val sender: Any? = null, val value: Int = 0, val enabled: Boolean = false)

    fun interface EventListener<E : Event> {
        fun onEvent(event: E)
    }

    private class Pending(val event: Event, var remainingMs: Long)

    private val active = LinkedHashMap<String, Event>()
    private val pending = ArrayList<Pending>()
    private val listeners = ArrayList<Pair<String?, EventListener<Event>>>()

    fun post(e: Event, delayMs: Long = 0L) {
        if (delayMs > 0L) {
            pending.add(Pending(e, delayMs))
            return
        }
        if (e.enabled) active[e.name] = e
        for ((name, listener) in listeners.toList()) {
            if (name == null || name == e.name) listener.onEvent(e)
        }
    }

    fun has(name: String): Boolean = active.containsKey(name) || pending.any { it.event.name == name }

    /** Drops the delayed posts of [name]. */
    fun cancel(name: String) {
        pending.removeAll { it.event.name == name }
    }

    fun cancelAll() {
        pending.clear()
    }

    /** Takes every state event off the board. */
    fun clear() {
        active.clear()
    }

    /** Takes the state event [name] off the board. */
    fun remove(name: String) {
        active.remove(name)
    }

    /** Listens to the events named [name]. */
    @Suppress("UNCHECKED_CAST")
    fun subscribe(name: String, listener: EventListener<out Event>) {
        listeners.add(name to listener as EventListener<Event>)
    }

    /** Listens to every event. */
    @Suppress("UNCHECKED_CAST")
    fun subscribe(listener: EventListener<out Event>) {
        listeners.add(null to listener as EventListener<Event>)
    }

    fun unsubscribe(listener: EventListener<out Event>) {
        listeners.removeAll { it.second === listener }
    }

    /**
     * Posts "interaction_request" from [sender]; the script that answers it with 1
     * ("interaction_response", posted as the request is heard) is the partner, or null.
     */
    fun request(sender: Any): ScriptArenaActor? {
        var partner: ScriptArenaActor? = null
        val answer = EventListener<Event> { if (partner == null && it.value == 1) partner = it.sender as? ScriptArenaActor }
        subscribe("interaction_response", answer)
        post(Event("interaction_request", sender))
        unsubscribe(answer)
        return partner
    }

    /** Moves delayed posts on by [deltaMs]; those due are posted. */
    fun tick(deltaMs: Long) {
        if (pending.isEmpty()) return
        val due = ArrayList<Event>()
        val it = pending.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.remainingMs -= deltaMs
            if (p.remainingMs <= 0L) {
                due.add(p.event)
                it.remove()
            }
        }
        due.forEach { post(it) }
    }
}
