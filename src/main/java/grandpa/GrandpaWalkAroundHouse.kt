/*
 * Walks grandpa around the house as a repeatable script with no-inertia motion. doStart sets
 * acceleration, enters spot 34 and queues one step; onPrepare releases the actor after the base
 * preparation. doPlay queues a walk to spot 45, a flipped turn and four turning animations. It
 * then queues a walk to spot 11, another flipped turn and the mirrored set of four animations.
 */
package grandpa

import man.ManScript
import man.ManStepCommand
import app.spine.SpineActor
import walk.RotateCommand
import actions.WalkAction as WalkToSpotCommand

class GrandpaWalkAroundHouse : GrandpaBase("grandpa_walk_around_house") {


    companion object {
    }
    
    init {
        inertia.setMode(SpineActor.InertiaMode.NO_INERTIA)
        setRepeatable(true)
    }

    override fun doStart() {
        inertia.acceleration = 10f
        enterSpot(34)
        addCommand(ManStepCommand(1))
    }

    override fun onPrepare() {
        super.onPrepare()
        releaseActor()
    }

    override fun doPlay() {
        addCommand(WalkToSpotCommand(45))
        val turn = RotateCommand()
        turn.setFlip(true)
        addCommand(turn)
        addCommand(ManScript.AnimScript("walk/0_to_from_45", "all"))
        // In each set, only the second animation passes true as a third argument.
        addCommand(ManScript.AnimScript("walk/from_45_to_from_90", "all", true))
        addCommand(ManScript.AnimScript("walk/from_90_to_from_45", "all"))
        addCommand(ManScript.AnimScript("walk/from_45_to_0", "all"))
        addCommand(WalkToSpotCommand(11))
        val turnBack = RotateCommand()
        turnBack.setFlip(true)
        addCommand(turnBack)
        addCommand(ManScript.AnimScript("walk/0_to_45", "all"))
        addCommand(ManScript.AnimScript("walk/45_to_90", "all", true))
        addCommand(ManScript.AnimScript("walk/90_to_45", "all"))
        addCommand(ManScript.AnimScript("walk/45_to_0", "all"))
    }
}
