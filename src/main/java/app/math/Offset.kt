/*
 * A facing direction (1 left, 2 right) as the sign of an x offset along it: -1, 1 (0 for none).
 */
package app.math

import geom.Direction

fun Int.offset(): Float = Direction.sign(this)
