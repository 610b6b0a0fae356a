/*
 * Moves the pig to a target pose by walking the pose order one step at a time, with a transition
 * animation for each step. The animations and a final pose-setting callback are inserted at the
 * head of the script's queue. The action then finishes at once, so they run next.
 */
package app.pig

import arena.command.ScriptCommand
import arena.command.SingleAnimationCommand
import command.Command
import command.CallbackCommand
import app.pose.ActorPose

class PigChangePoseAction(private val targetPose: ActorPose) : ScriptCommand() {
    /**
     * The cast throws if the script's arena actor is not a PigActor.
     */
    val pig: PigActor
        get() = arenaActor.arenaActor as PigActor

    override val name: String
        get() = "PigChangePose"

    override fun onStart() {
        var currentPose: ActorPose = pig.pose
        // Already in the pose: nothing is queued, not even the callback.
        if (currentPose === targetPose) {
            finish()
            return
        }

        // Transition animations step through the poses one by one, then the final pose is set
        val sequence = ArrayList<Command>()
        when {
            // The upward order is VERTICAL_FRONT, VERTICAL, STAND, SIT; for example,
            // VERTICAL_FRONT to SIT queues front-to-profile, biped-to-stand and stand-to-sit.
            currentPose < targetPose -> {
                if (currentPose === ActorPose.VERTICAL_FRONT && targetPose >= ActorPose.VERTICAL) {
                    sequence.add(SingleAnimationCommand("pose_change/biped_front_to_profile"))
                    currentPose = ActorPose.VERTICAL
                }
                if (currentPose === ActorPose.VERTICAL && targetPose >= ActorPose.STAND) {
                    sequence.add(SingleAnimationCommand("pose_change/biped_to_stand"))
                    currentPose = ActorPose.STAND
                }
                if (currentPose === ActorPose.STAND && targetPose === ActorPose.SIT) {
                    sequence.add(SingleAnimationCommand("pose_change/stand_to_sit"))
                }
            }
            // For example, SIT to VERTICAL queues sit-to-stand and then stand-to-biped.
            currentPose > targetPose -> {
                if (currentPose === ActorPose.SIT) {
                    sequence.add(SingleAnimationCommand("pose_change/sit_to_stand"))
                    currentPose = ActorPose.STAND
                }
                if (currentPose === ActorPose.STAND && targetPose <= ActorPose.VERTICAL) {
                    sequence.add(SingleAnimationCommand("pose_change/stand_to_biped"))
                    currentPose = ActorPose.VERTICAL
                }
                if (currentPose === ActorPose.VERTICAL && targetPose <= ActorPose.VERTICAL_FRONT) {
                    sequence.add(SingleAnimationCommand("pose_change/biped_profile_to_front"))
                }
            }
        }

        // The pose changes only after every transition animation has played.
        sequence.add(CallbackCommand { pig.pose = targetPose })
        // Index 0 puts the sequence before anything already queued.
        arenaActor.processor.insertAll(0, sequence)
        finish()
    }
}
