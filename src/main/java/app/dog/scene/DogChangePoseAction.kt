/*
 * Turns the dog from its current pose to a target pose by queuing the chain of transition
 * animations between them, followed by a callback that records the target pose on the dog. start()
 * compares poses by the ActorPose ordering and walks one step at a time, tracking the pose reached
 * so far. It pushes the whole list to the front of the actor's command queue and finishes at once,
 * so the real work happens as the queue runs.
 */
package app.dog.scene

import app.script.Script
import arena.command.PlayAnimationCommand
import arena.command.ScriptCommand
import arena.command.SingleAnimationCommand
import command.CallbackCommand
import command.Command
import app.pose.ActorPose

class DogChangePoseAction(private val targetPose: ActorPose) : ScriptCommand() {
    val dog: DogActor
        get() = arenaActor.arenaActor as DogActor

    override val name: String
        get() = "DogChangePose"

    // Queues the intermediate pose transitions, then applies the target pose at the end.
    override fun start() {
        // This local is always a copy of this.targetPose; the field itself is never changed.
        var targetPose: ActorPose
        var currentPose = dog.pose
        // When the dog is already in the target pose, nothing is queued, not even the callback, so
        // applyPose is not called.
        if (currentPose == this.targetPose) {
            finish()
            return
        }
        val commandList = mutableListOf<Command>()
        // Upward path: each block below starts from the pose reached by the block before it. From
        // STAND up to LIE_BACK, if LIE_BACK ranks at or above LIE_SIDE and LIE, the list becomes
        // stand_to_sit, sit_to_lie, lie_to_rest, rest_to_back.
        if (currentPose < this.targetPose) {
            if (currentPose == ActorPose.STAND) {
                targetPose = this.targetPose
                if (targetPose == ActorPose.LIE_ON_PAWS) {
                    commandList.add(PlayAnimationCommand("pose_change/stand_to_on_paws"))
                    currentPose = ActorPose.LIE_ON_PAWS
                } else if (targetPose == ActorPose.LIE) {
                    commandList.add(PlayAnimationCommand("pose_change/stand_to_lie"))
                    currentPose = ActorPose.LIE
                } else {
                    commandList.add(PlayAnimationCommand("pose_change/stand_to_sit"))
                    currentPose = ActorPose.SIT
                }
            }
            // A target that matches none of these branches adds nothing and leaves currentPose
            // unchanged.
            if (currentPose <= ActorPose.SIT) {
                targetPose = this.targetPose
                if (targetPose == ActorPose.LIE_ON_PAWS) {
                    commandList.add(PlayAnimationCommand("pose_change/sit_to_on_paws"))
                    currentPose = ActorPose.LIE_ON_PAWS
                } else if (targetPose == ActorPose.LIE_SIDE) {
                    commandList.add(PlayAnimationCommand("pose_change/sit_to_rest"))
                    currentPose = ActorPose.LIE_SIDE
                } else if (targetPose >= ActorPose.LIE) {
                    commandList.add(PlayAnimationCommand("pose_change/sit_to_lie"))
                    currentPose = ActorPose.LIE
                }
            }
            if (currentPose == ActorPose.LIE) {
                targetPose = this.targetPose
                if (targetPose >= ActorPose.LIE_SIDE) {
                    commandList.add(SingleAnimationCommand("pose_change/lie_to_rest"))
                    currentPose = ActorPose.LIE_SIDE
                } else if (targetPose == ActorPose.LIE_ON_PAWS) {
                    commandList.add(SingleAnimationCommand("pose_change/lie_to_on_paws"))
                    currentPose = ActorPose.LIE_ON_PAWS
                }
            }
            // Only LIE_BACK needs this last step, and only once the chain has reached LIE_SIDE.
            if (currentPose == ActorPose.LIE_SIDE && this.targetPose == ActorPose.LIE_BACK) {
                commandList.add(SingleAnimationCommand("pose_change/rest_to_back"))
            }
        } else if (currentPose > this.targetPose) {
            if (currentPose == ActorPose.LIE_ON_PAWS) {
                if (this.targetPose == ActorPose.LIE) {
                    commandList.add(SingleAnimationCommand("pose_change/on_paws_to_lie"))
                    currentPose = ActorPose.LIE
                }
            } else if (currentPose == ActorPose.LIE_SIDE) {
                if (this.targetPose <= ActorPose.LIE) {
                    commandList.add(SingleAnimationCommand("pose_change/rest_to_lie"))
                    currentPose = ActorPose.LIE
                }
            } else if (currentPose == ActorPose.LIE_BACK) {
                if (this.targetPose <= ActorPose.LIE_SIDE) {
                    commandList.add(SingleAnimationCommand("pose_change/back_to_rest"))
                    currentPose = ActorPose.LIE_SIDE
                }
                if (this.targetPose == ActorPose.LIE) {
                    commandList.add(SingleAnimationCommand("pose_change/rest_to_lie"))
                    currentPose = ActorPose.LIE
                }
            }
            if (this.targetPose <= ActorPose.SIT) {
                if (currentPose == ActorPose.LIE_ON_PAWS) {
                    commandList.add(PlayAnimationCommand("pose_change/on_paws_to_sit"))
                } else if (currentPose == ActorPose.LIE_SIDE) {
                    commandList.add(PlayAnimationCommand("pose_change/rest_to_sit"))
                } else if (currentPose == ActorPose.LIE) {
                    commandList.add(PlayAnimationCommand("pose_change/lie_to_sit"))
                }
                // currentPose is set to SIT even when no animation was added, for example when the
                // dog already sat, so the STAND step below picks sit_to_stand.
                currentPose = ActorPose.SIT
            }
            if (this.targetPose == ActorPose.STAND) {
                if (currentPose == ActorPose.LIE_ON_PAWS) {
                    commandList.add(PlayAnimationCommand("pose_change/on_paws_to_stand"))
                } else if (currentPose == ActorPose.LIE) {
                    commandList.add(PlayAnimationCommand("pose_change/lie_to_stand"))
                } else {
                    commandList.add(PlayAnimationCommand("pose_change/sit_to_stand"))
                }
            }
        }
        // The callback goes last so the pose is recorded only after every transition animation has
        // run.
        commandList.add(CallbackCommand({ script -> applyTargetPose(this, script) }))
        // The list is inserted at index 0 in its own order, so the transitions run before any
        // command already waiting in the queue.
        arenaActor.processor.insertAll(0, commandList)
        finish()
    }

    companion object {
        /**
         * Reads the requested pose from the action, not the local in start(), so it applies the
         * final target whatever path was taken.
         */
        private fun applyTargetPose(action: DogChangePoseAction, script: Script) {
            val dog = action.dog
            dog.applyPose(action.targetPose)
        }
    }
}
