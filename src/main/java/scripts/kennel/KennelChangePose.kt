/*
 * Switches the dog between lying poses by pushing an optional transition clip and a pose update to
 * the front of the actor's queue, then finishing at once. With no pose given it flips between LIE
 * and LIE_SIDE. A target equal to the current pose finishes immediately without queuing anything.
 */
package scripts.kennel

import app.dog.scene.DogActor
import arena.command.ScriptCommand
import command.CallbackCommand
import command.Command
import app.pose.ActorPose

class KennelChangePose(pose: ActorPose? = null) : ScriptCommand() {
    private val pose: ActorPose?


    init {
        this.pose = pose
    }


    override val name: String get() {
        return "KennelChangePose"
    }

    val dog: DogActor
        get() {
            return arenaActor.arenaActor as DogActor
        }


    public override fun start() {
        // Without an explicit pose, toggle between lying and lying on the side
        var target = pose
        if (target == null) {
            val current = dog.pose
            target = ActorPose.LIE_SIDE
            if (current === target) target = ActorPose.LIE
        }

        var current = dog.pose
        if (current === target) {
            this.finish()
            return
        }

        val commands = ArrayList<Command>()
        // Only LIE to LIE_SIDE and LIE_SIDE to LIE have transition clips, picked by whether the
        // dog is asleep; any other start pose gets only the pose change.
        if (current === ActorPose.LIE) {
            if (target === ActorPose.LIE_SIDE) commands.add(
                KennelAnimation(
                    if (dog.isAsleep()) "kennel/sleep/lie_to_side" else "kennel/lie_to_side"
                )
            )
        } else if (current === ActorPose.LIE_SIDE && target === ActorPose.LIE) {
            commands.add(KennelAnimation(if (dog.isAsleep()) "kennel/sleep/side_to_lie" else "kennel/side_to_lie"))
        }
        commands.add(CallbackCommand { dog.pose = target })
        // Inserting at index 0 makes the transition and the pose update run before anything
        // already queued, with the pose set after the clip.
        arenaActor.processor.insertAll(0, commands)
        this.finish()
    }

    companion object
}
