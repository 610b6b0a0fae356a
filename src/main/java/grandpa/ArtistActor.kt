/*
 * Grandpa painting at his easel: the dispatcher's paint scene is this with the clips of its
 * variant. As he starts, and whenever grandma sits down on her bench ("grandma_bench"), he asks
 * for a partner; her bench script answers 1 to his painting, and the Mona Lisa scene takes over
 * from his own clips: she poses, and it drives him through ArtistAnim steps: one clip on track 0
 * each, ending with it. idleAnims are his pauses between strokes (seven, one before each of the
 * six strokes and one at the end), workAnims the six strokes.
 */
package grandpa

import app.cat.scene.MonaLisaScene
import app.grandma.GrandmaBenchScript
import arena.command.ScriptCommand
import arena.script.EventBus
import arena.script.Interaction
import creature.StayScript

open class ArtistActor(id: String, vararg clips: String) : StayScript(id, *clips) {
    private val sitDown = EventBus.EventListener<EventBus.Event> { ask() }

    override fun onStart() {
        super.onStart()
        arena.eventBus.subscribe("grandma_bench", sitDown)
        ask()
    }

    override fun onFinish() {
        super.onFinish()
        arena.eventBus.unsubscribe(sitDown)
    }

    private fun ask() {
        if (interaction != null) return
        val grandma = arena.eventBus.request(this) as? GrandmaBenchScript ?: return
        processor.clearQueue()
        interaction = MonaLisaScene(this, grandma, Interaction.StartMode.BOTH)
    }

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
