/*
 * Runs a randomized stick-play round between two actors on top of PetFeedingActivity by queuing
 * animation commands on each actor's script. The two planners take turns through the shared
 * counter: runSecond acts when it is even and runFirst when it is odd, and each
 * increments it so the other goes next. onCounterEven rolls the round's flags, and both planners
 * read them so their sequences correspond. Inside the pickup and drop animations, the stick's
 * visibility is set frame by frame.
 */
package app.cat.scene

import app.dog.scene.DogActor
import app.dog.scene.SceneScript
import arena.command.BarrierCommand
import arena.command.PlayAnimationCommand
import spot.Spot.SpotKind
import arena.script.ScriptArenaActor
import geom.Direction
import geom.Vector2
import grandpa.Grandpa
import grandpa.GrandpaBase
import hold.SetHeld
import rs.core.severe
import kotlin.random.Random

/**
 * IDLE lasts only until the first onCounterEven, which always picks one of the other two states:
 * 70% real throw, 30% fake throw.
 */
private enum class StickPlayState {
    IDLE,
    THROW_BRING_BACK,
    FAKE_THROW_JUMP_CATCH_BRING_BACK,
}

/**
 * Stick play between grandpa and the dog: a real or a fake throw,
 * then the stick is brought back.
 */
class DogStickPlayScript(
    grandpa: Grandpa,
    dog: DogActor,
) : PetFeedingActivity("play_dog_stick", grandpa, dog, dog.levelId) {
    /**
     * Copy of holdsStick from the previous round; when false, both planners insert pickup or
     * waiting animations before the throw.
     */
    private var wasStickHeld = false
    /**
     * Rolled at 30%; when true, the bring-back ends in a forced release instead of a drop, and
     * petting is ruled out.
     */
    private var holdsStick: Boolean = false
    private var runFailed: Boolean = false
    private var shouldPet: Boolean = false
    private var shouldChase: Boolean = false
    private var state: StickPlayState = StickPlayState.IDLE

    init {
        walkOffset = baseY
    }

    /**
     * Called from runSecond. A held stick means a barrier and then a forced release;
     * otherwise the stick is dropped, and if petting was rolled, the dog actor's worldZ is one
     * below the level Z for the pet animation and is restored afterwards.
     */
    private fun dogAddBringsBack(s: ScriptArenaActor) {
        if (holdsStick) {
            s.addCommand(BarrierCommand())
            s.addPlayBlended("grandpa/stick_play/forced_stick_release")
        } else {
            s.addCommand(DropStickAnim())
            if (shouldPet) {
                // Grandpa pets dog
                s.addCommand(BarrierCommand())
                s.addCallback {
                    dogActor.worldZ = levelZ - 1
                }
                s.addPlayBlended("human/pet/pet_1")
                s.addCallback {
                    dogActor.worldZ = levelZ
                }
            }
        }
    }

    /**
     * Counterpart of dogAddBringsBack: for a held stick, the dog actor is attached to the grandpa
     * actor at offset -106 during the release animation. The last callback detaches it only if it
     * is still attached, so it does nothing when the attachment is already gone.
     */
    private fun grandpaAddBringsBack(s: ScriptArenaActor) {
        if (holdsStick) {
            s.addCommand(BarrierCommand())
            s.addCallback {
                grandpaActor.attachActor(
                    dogActor,
                    -106f
                )
            }
            s.addPlay("dog/stick_play/forced_stick_release")
            s.addCallback {
                // the release animation has played, detach the dog again
                if (grandpaActor.hasAttachedActor(dogActor)) {
                    grandpaActor.detachActor(dogActor)
                }
            }
        } else {
            if (shouldPet) {
                s.addCommand(BarrierCommand())
                s.addPlay("dog/stick_play/pet_1")
            }
        }
    }

    /**
     * x is the spot X plus Direction.xFactor(variant) times 55, and z is the level Z plus 2; for spotX
     * 300 and an xComponent of -1 this gives x 245.
     */
    private fun dogComputeStickPosition(): Vector2 {
        return Vector2(
            spotX + Direction.xFactor(
                variant
            ) * stickOffset.toArray()[0],
            levelZ + stickOffset.toArray()[1]
        )
    }

    fun showStick() {
        val dogStick = grandpaActor.getStick()
        dogStick.onAddToArena()
        dogStick.setWorldPositionXZ(dogComputeStickPosition())
        dogStick.isVisible = true
    }

    override fun runFirst(s: ScriptArenaActor) {
        // Any other script type fails with IllegalArgumentException.
        require(s is GrandpaBase)
        val w = s
        if (counter % 2 == 0) return // dog plans on odd steps
        // After the increment the counter is even, so the next call goes to runSecond.
        ++counter
        // In the first half only the whistle is queued; play sequences start from the second half.
        if (halfCount == 0) {
            whistleDog(w)
        } else {
            when (state) {
                StickPlayState.THROW_BRING_BACK -> {
                    w.addCommand(SetHeld(false))
                    w.addCommand(BarrierCommand())
                    if (!wasStickHeld) {
                        // now pick up the stick
                        w.addCommand(StickAnim("dog/stick_play/pickup_stick"))
                    }
                    // The idle that follows is one of two variants, chosen by a coin toss.
                    w.addPlayBlended("dog/stick_play/throw_stick")
                    w.addCommand(
                        PlayAnimationCommand(
                            if (Random.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"
                        )
                    )
                    grandpaAddBringsBack(w)
                }

                // Fake throw: a fake throw and a laugh play first, and only after the next barrier
                // is the stick released and really thrown.
                StickPlayState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                    w.addCommand(BarrierCommand())
                    if (!wasStickHeld) {
                        w.addCommand(StickAnim("dog/stick_play/pickup_stick"))
                    }
                    w.addPlay("dog/stick_play/throw_stick_fake")
                    w.addCommand(PlayAnimationCommand("dog/stick_play/laugh"))
                    w.addCommand(SetHeld(false))
                    w.addCommand(BarrierCommand())
                    w.addPlayBlended("dog/stick_play/throw_stick")
                    w.addPlayBlended("dog/stick_play/happy")
                    grandpaAddBringsBack(w)
                }

                StickPlayState.IDLE -> {}
            }
            // The alternate flag comes from the 25% branch of onCounterEven and ends the activity
            // after this round, with the feed scenario queued first when shouldChase was rolled.
            if (isAlternate) {
                if (shouldChase) {
                    // if enough time on stage and a coin toss
                    playFeedScenario(w)
                }
                finishActivity(w)
            }
        }
    }

    override fun runSecond(s: ScriptArenaActor) {
        require(s is SceneScript) {
            severe("not ScriptDog, s=$s")
        }
        val w = s
        if (counter % 2 != 0) return // grandpa plans on even steps
        ++counter
        if (halfCount == 0) {
            // The dog's level must be known before idleWalk; an UNDEF level throws
            // IllegalStateException with the script path in the message.
            check(dogActor.levelId != SpotKind.UNDEF) {
                "dog.levelId is undef, s=${s.formatStack(", ")}"
            }
            idleWalk(w)
        } else {
            when (state) {
                StickPlayState.THROW_BRING_BACK -> {
                    w.addCommand(BarrierCommand())
                    w.addPlay("grandpa/stick_play/pickup_stick")
                    if (!wasStickHeld) {
                        w.addPlay("grandpa/stick_play/waiting_2")
                    }
                    // runFailed replaces the run out and back with a single failed run.
                    if (runFailed) {
                        w.addPlay("grandpa/stick_play/run_for_stick_fail")
                    } else {
                        w.addPlay("grandpa/stick_play/run_for_stick")
                        w.addPlay("grandpa/stick_play/run_back_with_stick")
                    }
                    dogAddBringsBack(w)
                }

                StickPlayState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                    w.addCommand(BarrierCommand())
                    w.addPlayBlended("grandpa/stick_play/default_to_waiting")
                    if (!wasStickHeld) {
                        w.addPlay("grandpa/stick_play/waiting_2")
                    }
                    w.addPlayBlended("grandpa/stick_play/run_for_nothing")
                    w.addPlayBlended("grandpa/stick_play/angry_for_nothing")
                    w.addCommand(BarrierCommand())
                    w.addPlayBlended("grandpa/stick_play/jump_bite_stick")
                    w.addPlayBlended("grandpa/stick_play/jump_bite_stick_back_fast")
                    dogAddBringsBack(w)
                }

                StickPlayState.IDLE -> {}
            }
            if (isAlternate) {
                if (shouldChase) {
                    playFeed(w)
                }
                finishActivity(w)
            }
        }
    }

    private inner class StickAnim(animName: String) : PlayAnimationCommand(animName) {
        init {
            val a = this
            a.onUpdate = {
                updateFetchVisibility(this@DogStickPlayScript)
            }
        }

        // the stick stays visible during the first 20 frames
        private fun updateFetchVisibility(s: DogStickPlayScript) {
            // The frame is track time times 30: 0.5 s gives frame 15 and keeps the stick visible,
            // while 0.7 s gives frame 21 and hides it. This throws if no track is present.
            val entry = checkNotNull(spine.getFirstTrack())
            val frame = (entry.trackTime * 30).toInt()
            if (frame < 20) {
                s.grandpaActor.getStick().isVisible = true
            } else {
                s.grandpaActor.getStick().isVisible = false
            }
        }
    }

    /**
     * Inverse of StickAnim: the stick is hidden through frame 20 and visible from frame 21.
     */
    inner class DropStickAnim : PlayAnimationCommand("grandpa/stick_play/drop_stick") {
        init {
            val a = this
            a.onUpdate = {
                updateDropVisibility(this@DogStickPlayScript)
            }
        }

        // the stick shows up after frame 20
        private fun updateDropVisibility(s: DogStickPlayScript) {
            val entry = checkNotNull(spine.getFirstTrack())
            val frame = (entry.trackTime * 30).toInt()
            if (frame > 20) {
                s.grandpaActor.getStick().isVisible = true
            } else {
                s.grandpaActor.getStick().isVisible = false
            }
        }
    }

    override fun onCounterEven() {
        // wasStickHeld takes the previous holdsStick only once a round has been played, so the
        // first round always starts without the stick.
        if (state != StickPlayState.IDLE) wasStickHeld = holdsStick
        state = if (Random.nextFloat() < 0.7f) {
            StickPlayState.THROW_BRING_BACK
        } else {
            StickPlayState.FAKE_THROW_JUMP_CATCH_BRING_BACK
        }
        holdsStick = Random.nextFloat() < 0.3f
        // Petting is rolled at 30% only when the stick is not held.
        shouldPet = !holdsStick && Random.nextFloat() < 0.3f
        runFailed = Random.nextFloat() < 0.3f
        // A further 25% roll forces petting and sets the alternate flag, so this round ends the
        // activity. A chase also needs more than three halves and a coin toss, and when it happens
        // a new mode is picked.
        if (!holdsStick && Random.nextFloat() < 0.25f) {
            shouldPet = true
            isAlternate = true
            shouldChase = halfCount > 3 && Random.nextFloat() < 0.5f
            if (shouldChase) mode = pickMode()
        }
    }

    companion object {
        val baseY = 120f
        private val stageWidth = 517f
        /**
         * Used by dogComputeStickPosition: 55 is scaled by xComponent on X, and 2 is added on Z.
         */
        private val stickOffset = Vector2(55f, 2f)
    }
}
