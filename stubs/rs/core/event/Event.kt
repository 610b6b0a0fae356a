/*
 * Stand-in for the engine library's event: a type name that listeners tell events apart by.
 */
package rs.core.event

open class Event(@JvmField val type: String)
