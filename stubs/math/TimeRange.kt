/*
 * Stand-in for the engine's time range: a shortest and a longest span in milliseconds.
 */
package math

data class TimeRange(val min: Long, val max: Long)
