/*
 * Runs a feeding activity: grandpa may whistle and then plays the feed scenario, while the dog
 * stands, walks to the food and eats. Both sides meet at a BarrierCommand, then each stops its
 * arena actor and gives up its AI.
 */
package app.cat.scene

import app.actor.ActionWrap
import command.RunScriptCommand
import app.pose.ActorPose
import app.dog.scene.SceneScript as IdleActivity
import app.action.SetFlagAction
import app.action.SetGaitAction
import app.dog.scene.DogActor
import arena.command.BarrierCommand
import arena.script.ScriptArenaActor
import grandpa.Grandpa
import grandpa.GrandpaBase

class DogEatsSausageScene(grandpa: Grandpa, dog: DogActor) : PetFeedingActivity(
	"dog_eats_sausage", grandpa, dog, dog.levelId,
) {
	init {
		walkOffset = 120f
	}

	override fun onStart() {
		super.onStart()
		dogActor.spineObject.setAttachment("mouth", "")
		dogActor.isMouthSlotVisible = true
	}

	override fun onStop() {
		// Picks the mode used by the next run.
		mode = pickMode()
	}

	override fun runFirst(actor: ScriptArenaActor) {
		require(actor is GrandpaBase)
		actor.enqueue(SetFlagAction(false))
		// The whistle plays only when the lowest bit of actionMask is clear.
		if ((actor.actionMask and 1) == 0)
			actor.addPlay("dog/whistle")

		playFeedScenario(actor)

		actor.enqueue(BarrierCommand())
		actor.enqueue(SetFlagAction(false))
		actor.addCallback {
			actor.arenaActor.resetAnimation()
			actor.arenaActor.resetActivityIfNeeded()
			actor.extractAI()
		}
	}

	override fun runSecond(actor: ScriptArenaActor) {
		if (actor !is IdleActivity)
			throw IllegalArgumentException("not ScriptDog, s=$actor")

		dogActor.pose = ActorPose.STAND
		actor.enqueue(SetGaitAction("walk"))
		actor.enqueueNow(RunScriptCommand(ActionWrap(WalkToFood()), null))

		playFeed(actor)

		actor.enqueue(BarrierCommand())
		actor.addCallback {
			actor.arenaActor.resetAnimation()
			actor.extractAI()
		}
	}
}
