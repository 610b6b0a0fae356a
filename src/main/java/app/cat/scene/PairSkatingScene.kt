/*
 * Runs a pair ice-skating scene in which grandpa and grandma take turns. runFirst acts only
 * on odd counter values and runSecond only on even ones, and each bumps counter, so the two
 * sides alternate. Every turn opens with a BarrierCommand and then plays on the shared
 * SkatingPlayer: the start animation, a middle figure chosen by onCounterEven, or the end
 * animation once halfCount reaches endTurn.
 */
package app.cat.scene

import app.action.EndAction
import app.grandma.GrandmaActor
import app.grandma.GrandmaScript
import app.level.IdleTarget
import app.pig.PigJudgeScript
import app.script.Script
import app.util.AnimationNames
import arena.command.BarrierCommand
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import grandpa.Grandpa
import grandpa.GrandpaBase
import kotlin.random.Random
import rs.core.MpLogger
import village.human.ServerRequestFactory
import village.human.SkatingPlayer

class PairSkatingScene(val grandpa: Grandpa, private val grandma: GrandmaActor) : VillageSceneBase(grandpa, grandma) {
	val skatingAnim = "pair_ice_skating"

	override fun name(): String = skatingAnim

	/** The sides are the scene's skating tasks. */
	override fun sideScript(role: ScriptArenaActor): ScriptArenaActor =
		part(role, if (role is GrandpaRole) GrandpaSkatingTask() else GrandmaSkatingTask())

	private val totalSteps = 18

	/**
	 * Drawn once per scene, from 10 to 19 inclusive, and decides when the end animation replaces
	 * the middle figures.
	 */
	private val endTurn = Random.nextInt(10, 20)

	/**
	 * Set only by onCounterEven, and the middle branch reads it, so it must be assigned first or
	 * the lateinit read throws.
	 */
	lateinit var animNameElement: String

	/**
	 * Built on first use, so a scene that is stopped before anything played still creates a player
	 * in onStop just to finish it.
	 */
	val player: SkatingPlayer by lazy { SkatingPlayer(stage) }

	override fun onStop() {
		player.finish()
	}

	private fun playAnimation(h: ScriptArenaActor, anim: String) {
		h.enqueue(SkatingPlayer.PlayAnimAction(player, anim))
	}

	override fun runFirst(h: ScriptArenaActor) {
		require(h is GrandpaBase)
		if (counter % 2 == 0) return
		counter += 1
		if (halfCount == 0) {
			h.enqueue(BarrierCommand())
			playAnimation(h, "skates_pair/start")
		} else if (halfCount >= endTurn) {
			// Only grandpa's side can start the judge, with a 50% chance, and never while the
			// arena is frozen.
			if (!stage.pig.spawnLocked && Random.nextFloat() < 0.5f)
				stage.pig.startScript(PigJudgeScript())
			h.enqueue(BarrierCommand())
			playAnimation(h, "skates_pair/end")
			h.addCallback {
				h.arenaActor.resetAnimation()
				h.arenaActor.exitActivity()
				h.extractAI()
			}
		} else {
			h.enqueue(BarrierCommand())
			playAnimation(h, animNameElement)
		}
	}

	override fun runSecond(h: ScriptArenaActor) {
		require(h is GrandmaScript)
		if (counter % 2 != 0) return
		counter += 1
		if (halfCount == 0) {
			h.enqueue(BarrierCommand())
			playAnimation(h, "skates_pair/start")
		} else if (halfCount >= endTurn) {
			h.enqueue(BarrierCommand())
			playAnimation(h, "skates_pair/end")
			h.addCallback {
				h.arenaActor.resetAnimation()
				h.arenaActor.exitActivity()
				h.extractAI()
			}
		} else {
			h.enqueue(BarrierCommand())
			playAnimation(h, animNameElement)
		}
	}

	override fun onCounterEven() {
		// The second roll only happens when the first fails, so the odds are 10% high five, 9%
		// fatality (0.9 × 0.1) and 81% a pick from animNames.
		if (Random.nextFloat() < 0.1f) {
			animNameElement = "skates_pair/high_five"
		} else if (Random.nextFloat() < 0.1f) {
			animNameElement = "skates_pair/fatality"
		} else {
			animNameElement = animNames.random(Random)
		}

		// When MpLogger.rd is set, the result is always the high five, whatever the roll gave.
		if (MpLogger.rd)
			animNameElement = "skates_pair/high_five"
	}

	inner class GrandpaSkatingTask : ScriptTarget() {
		init {
			count = totalSteps
			priority = 2
			looping = true
		}

		override fun createScript(): Script {
			return GrandpaSkatingBehavior()
		}

		inner class GrandpaSkatingBehavior : GrandpaBase("grandpa-pair-ice-skating") {
			override fun onStart() {
				finishing = true
				// The skates go on only when action flag 1 is clear.
				if (!hasActionFlag(1))
					addPlay("skates_pair/put_skates")
				addCallback {
					grandpa.stopAnimation(0)
				}
			}

			override fun onIdle() {
				// Skating goes on only while both actors play skatingAnim; otherwise a looping
				// IdleTarget runs at once and EndAction follows it.
				if (man.isActivityAssigned(skatingAnim) && voiceController.isActivityAssigned(skatingAnim)) {
					if (voiceController.goingActivity == skatingAnim) {
						addPlay("mini_scene/scratch_head")
					} else {
						addCallback {
							interaction = this@PairSkatingScene
						}
					}
				} else {
					val h = IdleTarget()
					h.looping = true
					addScript(ServerRequestFactory(h))
					enqueue(EndAction())
				}
			}

			/**
			 * Returns false for every base animation, so no walk animation plays during the scene.
			 */
			override fun canPlayWalkAnim(baseAnim: String): Boolean {
				return false
			}
		}
	}

	inner class GrandmaSkatingTask : ScriptTarget() {
		init {
			priority = 2
			count = totalSteps
			looping = true
		}

		override fun createScript(): Script {
			return GrandmaSkatingBehavior()
		}

		inner class GrandmaSkatingBehavior : GrandmaScript("grandma-pair-ice-skating") {
			override fun onStart() {
				finishing = true
				grandma().stopAnimation(0)
			}

			override fun onIdle() {
				// Checks the same as grandpa's side, but reads the scene's grandpa instead of a
				// voice controller.
				if (grandma().isActivityAssigned(skatingAnim) && this@PairSkatingScene.grandpa.isActivityAssigned(skatingAnim)) {
					if (this@PairSkatingScene.grandpa.goingActivity == skatingAnim) {
						playSequence("idle/0")
					}
				} else {
					val act = IdleTarget()
					act.looping = true
					addScript(ServerRequestFactory(act))
					enqueue(EndAction())
				}
			}

			override fun canPlayWalkAnim(baseAnim: String): Boolean {
				return false
			}
		}
	}

	companion object {
		private val animNames = AnimationNames.numbered("skates_pair/skating_", 3, 1)
	}
}
