/*
 * Plays a random snow start animation and a random snow end animation with the cat standing. A
 * callback then moves the target actor 1239.8 scaled units along its facing direction, and the
 * script finishes. autoStart is set in init.
 */
package cat.script

import app.util.AnimationNames
import app.pose.ActorPose
import arena.script.ArenaActor
import app.script.Script

class CatUnderSnowScript : CatScript("ScriptCatUnderSnow") {

    override fun onStart() {
        cat.pose = ActorPose.STAND

        playAnimation(snowStartAnims.random())
        playAnimation(snowEndAnims.random())

        callback { i -> advanceSnowWalk(i) }
        proceed()
    }

    private fun advanceSnowWalk(iq: Script) {
        cat.resetAnimation()
        val actor = cat
        actor.worldX = actor.worldX + cat.directionSign * 1239.8f * cat.getDistanceScale()
    }

    companion object {
        private val snowStartAnims = AnimationNames.numbered("scene/snow/start_", 3, 1)
        private val snowEndAnims = AnimationNames.numbered("scene/snow/end_", 3, 1)

        /**
         * True when that landing X stays strictly short of the edge X pulled in by 50. Example:
         * with sign 1, edge 2000, x 500 and scale 1, the landing point 1739.8 is below 1950, so
         * the result is true.
         */
        fun isPastScreenEdge(actor: ArenaActor): Boolean {
            val edgeX = actor.getEdgeX(actor.direction) - actor.directionSign * 50f
            return actor.directionSign * (edgeX - (actor.worldX + actor.directionSign * 1239.8f * actor.getDistanceScale())) > 0f
        }
    }

    init {
        autoStart = true
    }
}
