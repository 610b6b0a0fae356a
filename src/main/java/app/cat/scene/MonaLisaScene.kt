/*
 * Plays the artist painting while grandma watches from the bench. The two BarrierCommands pair up:
 * the artist's finish waits until grandma has reached hers, and grandma's reaction waits until the
 * artist has finished the work.
 */
package app.cat.scene

import app.action.EndAction
import actions.WalkAction
import app.grandma.GrandmaBenchScript
import arena.command.BarrierCommand
import arena.script.Interaction
import arena.script.ScriptArenaActor
import command.DelayAction
import grandpa.ArtistActor
import kotlin.random.Random

class MonaLisaScene(
	artist: ScriptArenaActor,
	grandma: ScriptArenaActor,
	startNow: Interaction.StartMode,
) : Interaction(artist, grandma, startNow) {
	override fun runFirst(actor: ScriptArenaActor) {
		require(actor is ArtistActor)
		actor.enqueue(actor.ArtistAnim("artist/monalisa/start"))
		// Runs six rounds, with i from 0 to 5, and each round has a one-in-three chance of an idle
		// first. So idleAnims needs at least seven entries, counting the final idleAnims[6], and
		// workAnims needs six.
		for (i in 0..5) {
			// maybe idle
			if (Random.nextInt(3) == 0)
				actor.enqueue(actor.ArtistAnim(ArtistActor.idleAnims[i]))
			// i-th work anim
			actor.enqueue(actor.ArtistAnim(ArtistActor.workAnims[i]))
		}
		// last pose before finishing
		actor.enqueue(actor.ArtistAnim(ArtistActor.idleAnims[6]))
		// wait for grandma to finish
		actor.enqueue(BarrierCommand())
		// finish
		actor.enqueue(actor.ArtistAnim("artist/monalisa/finish"))
		// walk out
		actor.enqueue(WalkAction(9))
		actor.enqueue(EndAction())
	}

	override fun runSecond(actor: ScriptArenaActor) {
		require(actor is GrandmaBenchScript) { "grandma on bench expected" }
		actor.enqueue(actor.BenchAction("monalisa/start"))
		// look at painting
		actor.enqueue(actor.BenchAction("monalisa/idle"))
		// wait for artist to finish work
		actor.enqueue(BarrierCommand())
		// look at painting
		actor.enqueue(DelayAction(3000))
		// react, twice
		actor.enqueue(actor.BenchAction("monalisa/reaction"))
		actor.enqueue(actor.BenchAction("monalisa/reaction"))
		actor.enqueue(EndAction())
	}
}
