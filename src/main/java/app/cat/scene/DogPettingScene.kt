/*
 * Plays a grandparent on a bench petting a lying dog, with the barriers pairing the dog lying down
 * with the stroke. pets and done are shared by both sides. Once pets reaches zero, the petter's
 * side ends and sets done, and that makes the dog's side end on its next run.
 */
package app.cat.scene

import app.action.EndAction
import app.dog.scene.SceneScript
import app.grandma.GrandmaBenchScript
import app.level.Human
import arena.command.BarrierCommand
import arena.script.Interaction
import arena.script.ScriptArenaActor
import command.DelayAction
import grandpa.GrandpaBenchScript

class DogPettingScene(
	dog: ScriptArenaActor,
	grandma_grandpa: ScriptArenaActor,
	private val petter: Human,
) : Interaction(dog, grandma_grandpa, Interaction.StartMode.BOTH) {
	private var pets = 1
	private var done = false

	override fun runFirst(actor: ScriptArenaActor) {
		require(actor is SceneScript)
		if (done) {
			actor.enqueue(EndAction())
			return
		}

		// lie down
		actor.enqueue(BarrierCommand())
		actor.enqueue(actor.SetLying(true))
		actor.enqueue(actor.SceneAnim(if (petter == Human.GRANDPA)
			"lie/petting_grandpa"
		else "lie/petting_grandma"))
		actor.enqueue(actor.SceneAnim("idle/lie_default"))

		// stay pet for some time
		actor.enqueue(DelayAction(1000))
	}

	override fun runSecond(actor: ScriptArenaActor) {
		// pets starts at 1, so the first run strokes once and drops it to 0, and a later run ends
		// the scene.
		if (pets == 0) {
			actor.enqueue(EndAction())
			done = true
			return
		}
		pets--
		// sync with the dog
		actor.enqueue(BarrierCommand())

		// stroke
		if (petter == Human.GRANDPA) {
			check(actor is GrandpaBenchScript)
			actor.enqueue(actor.BenchAnim("bench/pet_dog"))
		} else if (petter == Human.GRANDMA) {
			check(actor is GrandmaBenchScript)
			actor.enqueue(actor.BenchAction("bench/pet_dog"))
		}
	}
}
