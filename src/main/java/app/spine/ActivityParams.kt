/*
 * What to play on a track: the clip, whether it loops, is queued behind the track's current clip
 * or mirrored, its start delay and mix duration (NaN: let the script choose), time scale (NaN: 1),
 * whether to hold the last frame or snap to the end, and a scale.
 */
package app.spine

class ActivityParams(
    val name: String,
    val loop: Boolean = false,
    val queue: Boolean = false,
    val mirror: Boolean = false,
    val startDelay: Float = Float.NaN,
    val mixDuration: Float = Float.NaN,
    val timeScale: Float = Float.NaN,
    val holdLast: Boolean = false,
    val doSnapToEnd: Boolean = false,
    val scale: Float = 1f,
) {
    /** Played on top of the track's clip (the mirror flag's place in the constructor). */
    val isAdditive: Boolean
        get() = mirror

    /** A clip that holds its last frame stays paused there. */
    val isPaused: Boolean
        get() = holdLast
}
