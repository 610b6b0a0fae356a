/*
 * Plays the cat drinking from the milk bowl and drains the bowl's fill as sip animations play.
 * onStart claims the bowl and onFinish releases it, recording walkTime for CatWander's empty-bowl
 * timer. An empty bowl gets a short start, end and look sequence instead of sips.
 */
package cat.script

import arena.command.PlayAnimationCommand
import util.Clock
import kotlin.random.Random
import app.util.AnimationNames
import time.ClockUtils
import app.level.MilkBowlController

class CatDrinkMilk : CatScript("CatDrinkMilk") {
    /**
     * Divisor that spreads one full animation's drain across sips.
     */
    private val maxSips = 10
    private val milkState: MilkBowlController
        get() = arena.touchController

    override fun onFinish() {
        actor.worldZ = arenaActor.nav.getNode(2).position.y + MilkBowlController.bowlOffsetY
        milkState.setEnabled(false)
        arena.cat.walkTime = ClockUtils.now()
    }

    override fun onStart() {
        // Throws if another drinker already holds the bowl.
        check(!milkState.isEnabled())
        milkState.setEnabled(true)
        actor.worldZ = arenaActor.nav.getNode(2).position.y + MilkBowlController.bowlOffsetY
        spineObject.state.setEmptyAnimations(0F)
        if (!milkState.hasFill()) {
            playBlended("scene/drink_milk/start")
            playBlended("scene/drink_milk/end")
            playBlended(
                if (Random.nextFloat() < 0.5f) "walk/tracks/look_face"
                else "walk/tracks/look_around"
            )
            return
        }

        playBlended("scene/drink_milk/start")
    }

    override fun tick() {
        if (!milkState.hasFill()) {
            proceed()
            return
        }

        // Once the bowl runs dry, the end animation plays and the script proceeds.
        if (milkState.getFillLevel() <= 0F) {
            playBlended("scene/drink_milk/end")
            proceed()
            return
        }

        val names = loopAnimations
        val sipTrackIndex = Random.nextInt(names.size)
        // Loop index 1 plays without draining milk.
        launchCommand(SipTrack(names[sipTrackIndex], sipTrackIndex != 1))
    }

    inner class SipTrack(name: String, private val drainsMilk: Boolean) :
        PlayAnimationCommand(name) {
        override fun update(dt: Float) {
            super.update(dt)

            if (drainsMilk) {
                val entry = arenaActor.arenaActor.getFirstTrack()
                    ?: error("Required value was null.")
                // The drain is proportional to the elapsed fraction of the track, then divided by
                // maxSips. For example, dt times delta of 0.5 on a 2 s track gives a gulp of 0.25,
                // which takes 0.025 off the fill.
                val gulp = dt * Clock.delta() / entry.trackDuration
                val milk = arena.touchController
                milk.setFillLevel(milk.getFillLevel() - gulp / maxSips)
            }
        }
    }

    companion object {
        private val loopAnimations =
            AnimationNames.numbered("scene/drink_milk/loop", 3, 1)
    }
}
