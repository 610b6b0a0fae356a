/*
 * Stand-in for the engine's angle helpers: degrees to radians.
 */
package geom

object AngleUtil {
    fun toRadians(degrees: Float): Float = degrees * (Math.PI.toFloat() / 180f)
}
