/*
 * Stand-in for the engine library's change event: an event whose payload is the delta that says
 * what changed.
 */
package rs.core.event

class DeltaEvent(type: String, @JvmField val delta: Any?) : Event(type, delta)
