/*
 * Stand-in for the engine library's listener interface: one call per dispatched value.
 * createEventListener wraps a lambda in a listener object that can be added and removed again.
 */
package rs.core.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}

fun <T> createEventListener(call: (T) -> Unit): EventListener<T> = EventListener(call)
