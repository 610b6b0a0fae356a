/*
 * Has grandpa chase the pig across a weighted random spot kind. doStart waits for the pig to load,
 * switches to the run gait, and places the leader on the spot's ground. It then replaces the pig's
 * script with a blocking one that cancels the chase when it finishes, starts the pig running,
 * walks off scene and exits. Every tick keeps the pig visible, facing the leader's way, 200 units
 * from the leader in X, and plays a pig sound every 1 to 3 seconds.
 */
package grandpa

import landscape.ActorScript
import geom.Direction
import util.RandomNoRepeat as RandomPicker
import util.WeightedRandom
import spot.Spot
import level.LevelModel
import command.WaitTaskCommand
import command.ExitCommand
import app.action.SetGaitAction as GaitCommand
import walk.WalkCommand
import kotlin.random.Random

class GrandpaPigChase : GrandpaBase("grandpa_pig_chase") {

    private var nextPigTime = 0F

    private val pigPicker = RandomPicker(2)

    override fun doFinish() {
        pig().reset()
    }

    override fun doStart() {
        // Backyard has weight 0.5, against 0.2 for each road side.
        val spotKind = WeightedRandom.pick(
            0.5f to Spot.SpotKind.BACKYARD,
            0.2f to Spot.SpotKind.ABOVE_ROAD,
            0.2f to Spot.SpotKind.BELOW_ROAD,
        )
        val spot = LevelModel.level(spotKind)
        resetActor()

        addCommand(WaitTaskCommand(pig().load()))
        addCommand(GaitCommand("run"))
        addCallback {
            placeForChase(this, spot)
        }
        pig().script?.cancel()
        pig().runScript(object : ActorScript("block") {
            // It holds the pig (no end of its own) until the chase resets the pig.
            override fun think() {}

            override fun onFinish() {
                // If the chase is already cancelled, the blocking script does nothing, so it never
                // cancels the chase twice.
                if (this@GrandpaPigChase.isCancelled) {
                    return
                }
                this@GrandpaPigChase.cancel()
            }
        })
        addCallback { playRunAnimation(this) }

        val walkOut = WalkCommand()
        walkOut.setOffScene(true)
        addScript(walkOut)
        addCommand(ExitCommand())
    }

    override fun doTick(millis: Long) {
        if (timeSec() > nextPigTime) {
            // Variant numbers run from 1 to 5.
            val i = pigPicker.next(5) + 1
            soundPlayer().playVariant("pig_$i")
            // nextInt(1, 4) gives 1 to 3 seconds until the next sound.
            nextPigTime = timeSec() + Random.nextInt(1, 4)
        }

        pig().isVisible = true
        pig().direction = leader().direction
        pig().worldPosition = leader().worldPosition
        // Direction code 2 puts the pig at +200 in X; any other code puts it at -200.
        if (directionCode() == 2) {
            pig().worldX += 200
        } else {
            pig().worldX -= 200
        }
    }

    companion object {
        private fun placeForChase(chase: GrandpaPigChase, spot: LevelModel.Level) {
            chase.man.setSpeed(10f)
            chase.leader().direction = Direction.random()
            chase.leader().worldZ = spot.z
            // The leader starts half the pig's width plus 200 back from the man's edge along the
            // direction. For example, edge 0, width 100 and sign 1 give worldX -250.
            chase.leader().worldX = chase.man.edgeX(Direction.flip(chase.leader().direction)) - (chase.pig().bounds.width / 2 + 200) * chase.leader().directionSign
        }

        private fun playRunAnimation(chase: GrandpaPigChase) {
            chase.pig().playAnimation("run/default", true)
        }
    }
}
