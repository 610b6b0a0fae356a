/*
 * A posture (e.g. on all fours) that overrides the actor's gait and prefixes its idle clips.
 */
package app.spine

import walk.Gait

open class Stance(private val prefix: String, private val gait: Gait? = null) {
    fun getGait(): Gait? = gait
    fun getPrefix(): String = prefix
}
