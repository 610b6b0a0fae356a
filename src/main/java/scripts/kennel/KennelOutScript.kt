/*
 * Plays the dog leaving the kennel to one side, then turns it, shifts it out, stands it up and
 * starts it walking. It is persistent and finishes as soon as its steps are queued.
 */
package scripts.kennel

import app.dog.scene.getDog
import app.dog.scene.SceneScript
import app.pose.ActorPose
import level.LevelModel

class KennelOutScript : SceneScript("ScriptKennelOut") {
    var side: Int = 1


    init {
        setPersistent(true)
    }


    override fun onEnter() {
        var xOffset = 75f
        var z = Float.NaN

        val name: String
        // Side 2 uses the right exit clip with an 80 offset and pins Z to the ground. Other sides
        // use 75 and leave Z unchanged, signalled by NaN.
        if (side == 2) {
            name = "kennel/out_right"
            xOffset = 80f

            z = LevelModel.ground().z
        } else name = "kennel/out_left"

        addPlayBlended(name)
        addCallback {
            getDog().setDirection(side)
            // The direction is set first, so the direction sign and the shift follow the new
            // facing.
            getDog().setWorldX(getDog().getWorldX() + xOffset * getDog().getDirectionSign())
            if (!z.isNaN()) getDog().setWorldZ(z)
            getDog().pose = ActorPose.STAND
            getDog().startMoving(getDog().getDirection())
        }
        requestFinish()
    }

    companion object
}
