/*
 * Clip names of a human's head and hand layers: the four head turns of track 3 (left, forward,
 * right, over the right shoulder; a turn to the last passes the third) and the body clips whose
 * hand pose is the neutral one of the "0" folder.
 */
package head

object HeadNames {
    val turns = arrayOf(
        "tracks/head/turn/left",
        "tracks/head/turn/forward",
        "tracks/head/turn/right",
        "tracks/head/turn/back_right",
    )

    val neutralHandAnimations = arrayOf("default", "idle/default", "stand/default")
}
