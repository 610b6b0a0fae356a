/*
 * Grandpa painting at his easel: the dispatcher's paint scene is this with the clips of its
 * variant. While he paints, grandma on the bench may pose for him (the Mona Lisa scene), which
 * drives him through ArtistAnim steps: one clip on track 0 each, ending with it. idleAnims are
 * his pauses between strokes (seven, one before each of the six strokes and one at the end),
 * workAnims the six strokes.
 */
package grandpa

import arena.command.ScriptCommand
import creature.StayScript

open class ArtistActor(id: String, vararg clips: String) : StayScript(id, *clips) {

    inner class ArtistAnim(private val animName: String) : ScriptCommand() {
        override val name: String
            get() = animName

        override fun start() {
            spine.startAnimation(0, animName, false)
        }

        override fun update(dt: Float) {
            waitForTrackEnd(0, dt)
        }
    }

    companion object {
        val idleAnims = Array(7) { "artist/monalisa/idle_${it + 1}" }
        val workAnims = Array(6) { "artist/monalisa/work_${it + 1}" }
    }
}
