/*
 * Runs the dog's snow scene. The dog is set standing and a random start animation plays with sound
 * events. A random end animation is then blended in, and a final callback moves the dog forward by
 * a distance tied to that end animation.
 */
package app.dog.scene

import arena.script.ArenaActor
import app.pose.ActorPose
import app.util.AnimationNames

class DogUnderSnowScript : SceneScript("ScriptDogUnderSnow") {
    companion object {
        private val startAnimNames: Array<String> = AnimationNames.numbered("scene/snow/start_", 4, 1)
        private val endAnimNames: Array<String> = AnimationNames.numbered("scene/snow/end_", 5, 1)
        private val endAnimX: Map<String, Float> = mapOf(
            endAnimNames[0] to 4796.5f,
            endAnimNames[4] to 5408.7f,
        )

        fun getAnimEndX(animEnd: String): Float {
            // Only the first and fifth end names have their own distance; the other three fall
            // back to 4185.9.
            return endAnimX.get(animEnd) ?: 4185.9f
        }

        // True once the offset in the facing direction lies more than 50 units past the farthest snow end position.
        fun isPastSnowEnd(actor: ArenaActor): Boolean {
            val actual = actor.getEdgeX(actor.direction)
            val expected = actor.worldX + actor.directionSign * 5408.7f * actor.getProjectedScale()
            return actor.directionSign * (actual - actor.directionSign * 50f - expected) > 0f
        }

        private fun advanceDogPosition(dog: DogUnderSnowScript, endAnim: String, _cb: app.script.Script) {
            dog.arenaActor.clearAllTracks()
            val ax = dog.arenaActor
            // The distance is scaled by projection and signed by direction; for example, sign -1,
            // scale 0.5 and the first end name move worldX by -2398.25.
            ax.worldX += dog.arenaActor.directionSign * getAnimEndX(endAnim) * dog.arenaActor.getProjectedScale()
        }
    }

    override fun onEnter() {
        setPose(ActorPose.STAND)
        addCommand(DogAnimSoundAction(startAnimNames.random()))
        val anim = endAnimNames.random()
        addPlayBlended(anim)
        addCallback { script -> advanceDogPosition(this, anim, script) }
        proceed()
    }
}
