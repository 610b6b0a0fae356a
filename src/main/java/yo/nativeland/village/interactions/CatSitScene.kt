/*
 * Two cats meet on one level: the first stands up (StandUp), the second, on the scene's track and
 * facing the first, sits and goes through a few sitting idle clips (2 to 4), then stands again.
 */
package yo.nativeland.village.interactions

import app.pose.ActorPose
import app.script.Script
import arena.command.ScriptCommand
import arena.script.ScriptTarget
import cat.script.Cat
import cat.script.CatScript
import spot.Spot
import kotlin.random.Random

class CatSitScene(private val cat: Cat, private val cat2: Cat) {
    /** The level the scene plays on: the first cat's. */
    val track: Spot.SpotKind = cat.levelId

    fun getDirection(): Int = cat.direction

    /** Brings the first cat to its feet. */
    inner class StandUp : ScriptCommand() {
        override val name: String
            get() = "catSitScene.standUp"

        override fun start() {
            arenaActor.processor.insertAll(0, listOf(cat.createPoseAction(ActorPose.STAND)))
            finish()
        }
    }

    /** The second cat's part. */
    inner class ScriptAction : ScriptTarget() {
        override fun createScript(): Script = SitScript()
    }

    private inner class SitScript : CatScript("CatSitScene") {
        private var rounds = 0

        override fun onStart() {
            rounds = Random.nextInt(2, 5)
            addCommand(cat2.createPoseAction(ActorPose.SIT))
        }

        override fun tick() {
            if (rounds-- > 0) {
                playAnimation(Cat.sitIdleAnims.random())
                return
            }
            addCommand(cat2.createPoseAction(ActorPose.STAND))
            proceed()
        }
    }
}
