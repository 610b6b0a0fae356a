/*
 * A distance in world units (the depth a flying actor keeps from the eye).
 */
package spatial

class Distance(private val value: Float) {
    fun toFloat(): Float = value
}
