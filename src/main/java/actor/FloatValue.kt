/*
 * A float setting handed to an animation set or a walk area (a speed, a depth), read when used.
 */
package actor

class FloatValue(private val value: Float) {
    fun getValue(): Float = value
}
