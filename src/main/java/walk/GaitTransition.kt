/*
 * The switch from one gait to another: the distance the switch takes and the clip played while
 * switching.
 */
package walk

class GaitTransition(val distance: Float, val animationName: String)
