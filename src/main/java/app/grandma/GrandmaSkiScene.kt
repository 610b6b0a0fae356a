/*
 * Runs a grandma skiing scene on layer 5 of the village arena. On entry she starts on the road
 * facing the default way, or copies the grandpa's place and direction when he is running his ski
 * script, and gets walk speed 1000. Exit sets her speed to zero and stops her. Start queues a ski
 * session, a 5000 ms delay, then a callback that flips her place and turns her. The session loads
 * the "ski" resource, picks one of three ski walk animations and loops a walk script, and each
 * animation's listener plays ski sounds.
 */
package app.grandma

import animation.SpineAnimation
import app.level.VillageArena
import app.level.VillageScript
import command.Command
import geom.Direction
import grandpa.Grandpa
import grandpa.GrandpaSkiScript
import spot.Spot
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.script.Script
import util.WeightedRandom
import walk.WalkScript

class GrandmaSkiScene : VillageScript("grandma_ski") {

    companion object {

        private fun toggleLocation(scene: GrandmaSkiScene, it: Script) {
            val player: GrandmaActor = scene.player
            // Only ROAD becomes BACKYARD; every other place, including one copied from the
            // grandpa, becomes ROAD.
            player.setSpotKind(if (player.getPlace() === Spot.SpotKind.ROAD) Spot.SpotKind.BACKYARD else Spot.SpotKind.ROAD)
            player.setDirection(Direction.next(player.getDirection()))
        }
    }

    init {
        setLayer(5)
    }

    val player: GrandmaActor
        get() = villageArena.grandma
    val villageController: Grandpa
        get() = villageArena.grandpa

    override fun onExit() {
        player.walkSpeed = 0f
        player.stop()
    }

    override fun onEnter() {
        player.setSpotKind(Spot.SpotKind.ROAD)
        player.setDirection(Direction.defaultDirection())
        // The defaults above stay in force unless the grandpa is running GrandpaSkiScript, in
        // which case she takes his place and direction.
        if (villageController.getCurrentScript() is GrandpaSkiScript) {
            player.setSpotKind(villageController.getPlace())
            player.setDirection(villageController.getDirection())
        }
        player.walkSpeed = 1000f
    }

    override fun doStart() {
        val w = GrandmaSkiSession()
        // The session gets the scene's action mask before it is added, so its doStart flag check
        // sees that mask.
        w.actionMask = actionMask
        addScript(w)
        addDelay(5000L)
        // Queued after the session and the delay, so the flip of place and direction comes last.
        addCallback { toggleLocation(this, it) }
    }

    inner class SkiAnimation(name: String) : SpineAnimation(name) {
        init {
            // Every instance gets its own listener bound to the enclosing scene, so its sounds
            // play through that scene's landscape.
            setListener(SkiEventListener(this@GrandmaSkiScene))
        }
    }

    private class SkiEventListener(private val scene: GrandmaSkiScene) : SpineAnimation.Listener() {
        private fun handleSkiEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
            // Only track 5 makes sound, and only for the two event names below; any other track or
            // name returns without playing.
            if (trackIndex != 5) return
            val sound: String
            if (eventName == "ski_long") {
                sound = "village/ski_long.ogg"
            } else if (eventName == "ski_short") {
                sound = "village/ski_short.ogg"
            } else {
                return
            }
            scene.gameContext.playSound(sound, volume = 1f)
        }

        override fun onTrack(command: Command, walkTrack: SpineTrackEntry, loop: Int) {
            // Hooks the walk track reported for a command so that its named events reach
            // handleSkiEvent.
            walkTrack.setListener { state, trackIndex, entry, eventName ->
                handleSkiEvent(
                    state,
                    trackIndex,
                    entry,
                    eventName
                )
            }
        }
    }

    inner class GrandmaSkiSession : ScriptOptions("grandma_ski_session") {
        init {
            setExitBlocked(true)
        }

        override fun canPlayWalkAnim(baseAnim: String): Boolean {
            // Returns false for any name, so no base walk animation is accepted while the session
            // runs.
            return false
        }

        private fun buildAnimations(): SkiAnimation {
            // All three choices share weight 0.1, so none is favoured; each uses its own name as
            // the base anim, has no next anim, and runs at speed 8, 5 or 7.
            val weight = 0.1f
            return WeightedRandom.pick<SkiAnimation>(
                Pair<Float, SkiAnimation>(weight, SkiAnimation("ski/push_hard").apply {
                    setNextAnim(null)
                    setBaseAnim(this.name)
                    setSpeed(8f)
                }),
                Pair<Float, SkiAnimation>(weight, SkiAnimation("ski/push_slow").apply {
                    setNextAnim(null)
                    setBaseAnim(this.name)
                    setSpeed(5f)
                }),
                Pair<Float, SkiAnimation>(weight, SkiAnimation("ski/walk").apply {
                    setNextAnim(null)
                    setBaseAnim(this.name)
                    setSpeed(7f)
                })
            )
        }

        override fun doFinish() {
            // Undoes doStart by restoring the plain "walk" animation and clearing the resource
            // name.
            grandma().setAnimation("walk")
            val resourceName: String? = null
            grandma().setResourceName(resourceName)
        }

        override fun doStart() {
            if (!grandma().isWardrobeDynamic()) {
                grandma().loadWardrobe()
            }
            val resourceName = "ski"
            grandma().setResourceName(resourceName)
            grandma().setWalkAnimation(buildAnimations())
            // The resource name and walk animation are set first so that load picks them up.
            grandma().load()
            if (!hasActionFlag(1)) {
                val actor = grandma()
                // Without action flag 1 she starts 1000 units behind her facing. For example, a
                // sign of 1 at x 3000 gives 2000, and a sign of -1 gives 4000.
                actor.setWorldX(actor.getWorldX() - grandma().getDirectionSign() * 1000f)
            }
            val walk = WalkScript()
            // Looping keeps her walking until the session exits.
            walk.setLoop(true)
            addScript(walk)
            proceed()
        }
    }
}
