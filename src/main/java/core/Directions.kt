/*
 * The x sign of a facing direction: -1 for left (1), 1 otherwise.
 */
package core

import geom.Direction

fun Int.xMirrored(): Float = Direction.sign(this)
