/*
 * A winter-only sled ride. onStart attaches the sled spine, places the grandpa on levelId and
 * facing, then picks cheer (20%), push (24%) or an even cheer/regular split (56%), which sets
 * currentAnimation and targetSpeed. It registers onCheerComplete to copy targetSpeed into
 * slideSpeed. onTick moves the grandpa by slideSpeed every tick and keeps levelActor aligned until
 * he reports finished. A cheering ride schedules a fall, in which friction drains slideSpeed, and
 * handleFallEnd then jumps him forward and resumes pushing.
 */
package grandpa

import arena.command.PlayAnimationCommand
import kotlin.random.Random
import spot.Spot.SpotKind
import app.script.Script
import util.Clock
import geom.Direction
import ranges.FloatRange

class GrandpaSledRide(private val levelId: SpotKind, private val startDirection: Int) : GrandpaBase("ScriptGrandpaGrandmaSledRide") {

    override fun canStart(): Boolean {
        return seasonId == "winter"
    }

    override fun onStart() {
        clearTracks()
        grandpa.attachSpine("sled_ride/push")
        grandpa.bounds.assign(grandpa.getCurrentBounds())
        grandpa.setLevel(levelId)
        // A startDirection of 0 means a random facing.
        grandpa.direction = if (startDirection == 0) Direction.random() else startDirection
        grandpa.startSled()

        val rnd = Random
        cheering = rnd.nextFloat() < 0.2f
        if (cheering) {
            currentAnimation = "sled_ride/cheer"
            targetSpeed = SLED_SPEED.random()
        } else {
            pushing = rnd.nextFloat() < 0.3f
            if (pushing) {
                currentAnimation = "sled_ride/push"
                // For example, a scale of 1.5 gives a targetSpeed of 0.35 × 1.5 = 0.525. The same
                // speedScale later becomes the command duration in playAnimation.
                speedScale = FloatRange(1f, 1.8f).random()
                targetSpeed = PUSH_IMPULSE * speedScale
            } else {
                currentAnimation = if (rnd.nextFloat() < 0.5f) "sled_ride/cheer" else "sled_ride/regular"
                targetSpeed = SLED_SPEED.random()
            }
        }

        addCallback(::onCheerComplete)
    }

    override fun onIdle() {
        // Pushing goes through playAnimation, which also starts the clip on levelActor. The other
        // rides only blend the clip on the grandpa.
        if (pushing) {
            playAnimation("sled_ride/push")
        } else {
            addPlayBlended(currentAnimation)
        }
    }

    override fun onTick(delta: Long) {
        if (sledFalling) {
            // Speed falls linearly with delta. From 0.35 it reaches zero after 1750 units, and it
            // is clamped there so the sled never reverses. The clamp also ends the falling state.
            slideSpeed -= friction * delta
            if (slideSpeed < 0f) {
                slideSpeed = 0f
                sledFalling = false
            }
        }

        // The step is scaled by the global time scale, so a slower clock moves the sled
        // proportionally less.
        grandpa.worldX += grandpa.directionSign * slideSpeed * delta * Clock.timeSpeed

        if (grandpa.isOutOfBounds()) {
            finish()
        } else {
            levelActor.worldX = grandpa.worldX
            // levelActor follows on X and sits 1 unit further along Z.
            levelActor.worldZ = grandpa.worldZ + 1f
        }
    }

    override fun onDispose() {
        // This undoes the skin bounds applied in onStart.
        grandpa.bounds.assign(grandpa.getDefaultBounds())
        grandpa.clearSkins()
    }

    override fun onEnabledChanged(enabled: Boolean) {
        if (isActive()) {
            onSlideFinished()
        }
    }

    override fun playAnimation(name: String) {
        levelActor.startAnimation(0, name, false)
        addCommand(PlayAnimationCommand(name).apply {
            // speedScale stays 1 unless the push branch set it.
            duration = speedScale
        })
    }

    private fun onSlideFinished() {
    }

    fun scheduleFall() {
        addCallback(::handleFall)
    }

    private fun handleFall(s: Script) {
        sledFalling = true
        playAnimation("sled_ride/fall")
        addCallback(::handleFallEnd)
    }

    // After the fall the grandpa is moved ahead and starts pushing again
    private fun handleFallEnd(s: Script) {
        // The jump is 70 units scaled by vectorScale in the facing direction. Speed restarts at
        // the unscaled PUSH_IMPULSE.
        grandpa.worldX += grandpa.directionSign * grandpa.scaleFactor() * 70f
        pushing = true
        slideSpeed = PUSH_IMPULSE
        playAnimation("sled_ride/push")
    }

    /** The sled under him, which plays his clips too. */
    private val levelActor: SledActor
        get() = grandpa.getSled()

    private var cheering = false
    private var sledFalling = false
    private var pushing = false

    private var slideSpeed = 0f
    private var targetSpeed = 0f
    private val friction = 0.00020000001f

    private var currentAnimation = "sled_ride/cheer"
    private var speedScale = 1f

    private fun onCheerComplete(s: Script) {
        levelActor.direction = grandpa.direction
        slideSpeed = targetSpeed

        if (cheering) {
            // The distance is the clip length in seconds × targetSpeed × 1000. A 2-second clip at
            // speed 1 gives 2000. The start is pushed back by a random fraction of 200 plus that
            // distance, and by the full distance again when flag 1 is unset.
            val duration = grandpa.spineObject.state.getAnimationDuration("sled_ride/cheer") * targetSpeed * 1000

            grandpa.setSpeed(duration)
            grandpa.worldX -= Random.nextFloat() * (200f + duration) * grandpa.directionSign
            if (!hasActionFlag(1)) {
                grandpa.worldX -= duration * grandpa.directionSign
                playAnimation("sled_ride/cheer")
            }

            playAnimation("sled_ride/cheer")
            scheduleFall()
        } else {
            // The same distance rule applies to the non-cheering clips, without the random offset.
            val duration = grandpa.spineObject.state.getAnimationDuration(currentAnimation) * targetSpeed * 1000

            grandpa.setSpeed(duration)
            if (!hasActionFlag(1)) {
                grandpa.worldX -= duration * grandpa.directionSign
            }

            playAnimation(currentAnimation)
        }

        onSlideFinished()
    }

    companion object {
        private var PUSH_IMPULSE = 0.35f
        private val SLED_SPEED = FloatRange(0.5f, 1.5f)
    }
}
