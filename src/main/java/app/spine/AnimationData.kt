/*
 * A clip started on a track, as reported to SpineActor.onAnimationPlayed.
 */
package app.spine

data class AnimationData(val name: String, val loop: Boolean)
