/*
 * Stand-in for the engine library's listener interface: one call per dispatched value.
 */
package rs.core.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}
