/*
 * Plays the scene where the cat is caught while grandpa sleeps at fishing, and both sides start
 * together and meet at a BarrierCommand. The cat plays the busted animation, turns round, sprints
 * off, walks to a tree target and sits. Grandpa plays his season's sleep finish and busted
 * sequences and then ends his sleep (fishing_sleep).
 */
package app.cat.scene

import app.action.EndAction
import app.action.MoveToAction
import app.action.SetGaitAction
import app.pose.ActorPose
import geom.Vector2
import geom.Direction
import arena.command.BarrierCommand
import arena.script.Interaction
import arena.script.ScriptArenaActor
import cat.script.Cat
import cat.script.CatPoseChangeAction
import cat.script.CatScript
import cat.script.PlayerInteraction
import cat.script.TargetCatTree
import grandpa.GrandpaBase
import village.human.AbstractHuman

class FishingCatScene(cat: ScriptArenaActor, grandpa: ScriptArenaActor) : Interaction(cat, grandpa, Interaction.StartMode.BOTH) {
	override fun runFirst(h: ScriptArenaActor) {
		require(h is PlayerInteraction)
		val catMv = h.arenaActor as Cat

		h.enqueue(BarrierCommand())
		h.playOnce("grandpa/fisher/fishing_busted")
		h.addCallback {
			// Turns the cat to face away before it flees.
			h.direction = Direction.opposite(h.direction)
			catMv.pose = ActorPose.STAND
		}

		h.enqueue(SetGaitAction("run"))
		// The target is 200 units toward lower X at the same Z, measured from where the cat stands
		// when this line runs.
		val action = MoveToAction(Vector2(h.arenaActor.worldX - 200f, h.arenaActor.worldZ))
		action.sprint = true
		h.enqueue(action)

		h.enqueue(SetGaitAction("walk"))
		val walkAction = MoveToAction(TargetCatTree(h as CatScript).findTarget(catMv))
		walkAction.skipIdle = true
		h.enqueue(walkAction)

		h.enqueue(CatPoseChangeAction(ActorPose.SIT))
		h.enqueue(EndAction())
	}

	override fun runSecond(h: ScriptArenaActor) {
		check(h is GrandpaBase)

		// Any season other than "winter" gets the summer animations.
		val winter = h.gameContext.context.getModel().season == "winter"
		h.processor.clearQueue()
		h.enqueue(BarrierCommand())
		h.addPlay(if (winter)
			"fishing/winter/sleep/finish"
		else "fishing/summer/sleep/finish")
		h.addPlay(if (winter)
			"fishing/winter/sleep/fishing_cat_busted"
		else "fishing/summer/sleep/fishing_cat_busted")

		h.addCallback {
			h.getEventBus().remove("fishing_sleep")
			h.man.setHeadVariation(AbstractHuman.HeadVariation.RANDOM)
		}

		h.enqueue(EndAction())
	}
}
