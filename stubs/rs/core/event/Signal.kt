/*
 * Stand-in for the engine library's signal: listeners (lambdas or EventListener objects) are called
 * in the order they were added; a once-listener is removed before it is called. Listeners added or
 * removed during a dispatch take effect from the next dispatch. The other names the callers use
 * (addCallback, subscribe, listen, removeCallback, removeHandler, contains) are the same calls.
 */
package rs.core.event

open class Signal<T> {
    private class Entry<T>(val key: Any, val call: (T) -> Unit, val once: Boolean)

    private val entries = ArrayList<Entry<T>>()

    fun add(listener: (T) -> Unit) = addEntry(listener, listener, false)

    fun add(listener: EventListener<T>) = addListener(listener)

    fun addCallback(listener: (T) -> Unit) = add(listener)

    fun once(listener: (T) -> Unit) = addEntry(listener, listener, true)

    fun addListener(listener: EventListener<T>) = addEntry(listener, listener::onEvent, false)

    fun subscribe(listener: EventListener<T>) = addListener(listener)

    fun listen(listener: EventListener<T>) = addListener(listener)

    fun addOnce(listener: EventListener<T>) = addEntry(listener, listener::onEvent, true)

    fun remove(listener: (T) -> Unit) = removeKey(listener)

    fun remove(listener: EventListener<T>) = removeKey(listener)

    fun removeCallback(listener: (T) -> Unit) = removeKey(listener)

    fun removeHandler(listener: (T) -> Unit) = removeKey(listener)

    fun removeListener(listener: EventListener<T>) = removeKey(listener)

    fun has(listener: Any): Boolean = entries.any { it.key == listener }

    fun contains(listener: Any): Boolean = has(listener)

    fun removeAll() = entries.clear()

    fun dispatch(value: T) {
        for (entry in entries.toList()) {
            if (entry.once) entries.remove(entry)
            entry.call(value)
        }
    }

    /** For signals that carry no value: listeners receive null. */
    @Suppress("UNCHECKED_CAST")
    fun dispatch() = dispatch(null as T)

    private fun addEntry(key: Any, call: (T) -> Unit, once: Boolean) {
        if (entries.none { it.key == key }) entries.add(Entry(key, call, once))
    }

    private fun removeKey(key: Any) {
        entries.removeAll { it.key == key }
    }
}
