/*
 * Command that moves the cat between poses by queuing the transition animations, followed by a
 * callback that records the new pose. The code treats poses as ordered STAND, SIT, LIE, LIE_BACK
 * and steps one level at a time.
 */
package cat.script

import command.CallbackCommand
import command.Command
import app.pose.ActorPose
import arena.command.PlayAnimationCommand
import arena.command.ScriptCommand
import java.util.ArrayList
import app.script.Script

class CatPoseChangeAction(private val targetPose: ActorPose) : ScriptCommand() {

    override val name get() = "CatChangePose"

    private fun applyPose(it: Script) {
        cat.pose = targetPose
    }

    val cat: Cat get() = arenaActor.arenaActor as Cat

    override fun start() {
        val currentPose = cat.pose
        // Already in the target pose, so nothing is queued.
        if (currentPose === targetPose) {
            finish()
            return
        }
        val list = ArrayList<Command>()
        if (currentPose < targetPose) {
            val sourcePose = currentPose
            var currentPose = currentPose
            if (sourcePose == ActorPose.STAND) {
                list.add(PlayAnimationCommand("pose_change/stand_to_sit"))
            }
            // Example: STAND to LIE queues stand_to_sit, then sit_to_rest. Moving the local
            // currentPose forward lets the next check add rest_to_back when the target is
            // LIE_BACK.
            if (currentPose <= ActorPose.SIT && targetPose >= ActorPose.LIE) {
                list.add(PlayAnimationCommand("pose_change/sit_to_rest"))
                currentPose = ActorPose.LIE
            }
            if (currentPose == ActorPose.LIE && targetPose == ActorPose.LIE_BACK) {
                list.add(PlayAnimationCommand("pose_change/rest_to_back"))
            }
        }
        else if (currentPose > targetPose) {
            var currentPose = currentPose
            // Example: LIE_BACK to STAND queues back_to_rest, rest_to_sit and sit_to_stand in that
            // order.
            if (currentPose == ActorPose.LIE_BACK && targetPose <= ActorPose.LIE) {
                list.add(PlayAnimationCommand("pose_change/back_to_rest"))
                currentPose = ActorPose.LIE
            }
            if (currentPose == ActorPose.LIE && targetPose <= ActorPose.SIT) {
                list.add(PlayAnimationCommand("pose_change/rest_to_sit"))
            }
            if (currentPose >= ActorPose.SIT && targetPose == ActorPose.STAND) {
                list.add(PlayAnimationCommand("pose_change/sit_to_stand"))
            }
        }
        list.add(CallbackCommand { applyPose(it) })
        // Inserted at index 0 so the transitions and the pose update run before anything already
        // queued. This command then completes at once.
        arenaActor.processor.insertAll(0, list)
        finish()
    }
}
