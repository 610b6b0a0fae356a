/*
 * What changed in a window's location: its id, its info, or both.
 */
package yo.core.location

class LocationDelta(val isIdChange: Boolean = false, val isInfoChange: Boolean = false)
