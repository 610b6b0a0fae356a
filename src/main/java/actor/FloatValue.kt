/*
 * A float setting handed to an animation set (a walk speed), read when it is applied.
 */
package actor

class FloatValue(val value: Float)
