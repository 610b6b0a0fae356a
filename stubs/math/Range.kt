/*
 * Stand-in for the engine's float range: a start and an end value.
 */
package math

data class Range(val start: Float, val end: Float)
