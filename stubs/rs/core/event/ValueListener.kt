/*
 * Stand-in for the engine library's listener base class: an EventListener that callers extend as
 * an object (`object : ValueListener<T>() { override fun onEvent(value: T) }`).
 */
package rs.core.event

abstract class ValueListener<T> : EventListener<T>
