/*
 * Runs one cat's visit to the tree swing. onStart claims the swing, brings the cat in from the
 * front or the back and attaches it behind the trunk. onIdle then loops swinging or sitting until
 * the cat climbs or jumps off and the script finishes. Every animation is a SwingAnimation, which
 * also drives the swing's own animation. The tree's swingOwner is the shared lock: onStart sets
 * it, onFinish clears it and the spawner checks it.
 */
package cat.script

import app.util.AnimationNames
import animal.ScriptSpawner
import command.AnimationCommand
import app.script.Script
import spot.Spot
import util.Clock
import app.level.VillageArena
import kotlin.random.Random

class CatSwingsScript : CatScript("ScriptCatSwings") {

    /**
     * Plays the cat animation under scene/swing/ and, once it plays, starts the matching swing
     * animation at the current clock time scale.
     */
    inner class SwingAnimation(private val animNameSuffix: String) : AnimationCommand("scene/swing/$animNameSuffix") {
        override fun onPrepare() {

        }

        override fun onPlay() {
            // The swing plays its own animation in sync with the cat
            val swingAnim = when {
                // Every sad sitting variant, such as sit/sad_3, shares one swing loop. Any other
                // name maps straight across, so stand_to_loop becomes swings/cat/stand_to_loop.
                animNameSuffix.startsWith("sit/sad_") -> "swings/cat/sit/sit_sad_loop"
                else -> "swings/cat/$animNameSuffix"
            }
            swing.setAnimation(swingAnim, timeScale = Clock.getSpeedScale())
        }
    }

    /**
     * Counts idle loops played on the swing. It only grows, and once it passes 2 the cat may
     * leave.
     */
    private var idleCounter = 0
    /**
     * Chosen once in onStart with a 40% chance. A sitting cat leaves by climbing down rather than
     * jumping.
     */
    private var sitting = false

    /**
     * Returns a SwingAnimation for every name, so the loop and start-pose flags are not applied
     * here.
     */
    override fun createAnimation(name: String, applyStartPose: Boolean, loop: Boolean): AnimationCommand {
        return SwingAnimation(name)
    }

    override fun onIdle() {
        if (sitting) {
            playAnimation(sadSitAnims.random())
            // Keep sitting for a few loops, then get down from the swing
            if (idleCounter <= 2 && !(Random.nextFloat() < 0.2f)) {
                idleCounter++
                return
            }
            addCommand(SwingAnimation("stand_to_loop"))
            playAnimation("sit/end_down")
            callback {
                if (swing.hasAttachedActor(cat)) {
                    swing.detachActor(cat)
                    swing.setAnimation("idle")
                }
                cat.direction = 2
                cat.resetAnimation()
                // Sets the cat down beside the swing, 132 left of the spot's x plus 235.8 scaled
                // units. With spot x 1000 and scale 1 it lands at 1103.8.
                cat.worldX = swingBounds.coords[0] - 132f + cat.getDistanceScale() * 235.8f
                cat.worldZ = swingBounds.coords[1]
            }
            finish()
            return
        }

        // A standing cat gets a 20% chance per idle to jump off, but only from the fourth idle on,
        // when idleCounter is at least 3.
        if (idleCounter > 2 && Random.nextFloat() < 0.2f) {
            val animName = "front_${if (Random.nextBoolean()) "big" else "short"}_end_shakes"
            playShakeAnim(animName)
            finish()
            return
        }

        if (Random.nextFloat() < 0.1f) {
            playStandAnims()
        }
        playAnimation("loop")

        idleCounter++
    }

    override fun onStart() {
        // Throws IllegalStateException naming the current owner if another cat holds the swing, so
        // the spawner's canStart check must pass first.
        if (villageArena.timeline.swingOwner != null) {
            val owner = villageArena.timeline.swingOwner
            error("owner=${owner?.name}")
        }
        villageArena.timeline.swingOwner = cat
        if (!cat.spawnLocked) cat.markDirty()

        if (Random.nextFloat() < 0.4f) {
            sitting = true
        }

        if (chance(1)) {
            cat.direction = 2
            attachBehindTrunk()
            return
        }

        if (cat.direction == 2) {
            startFrontSequence()
        } else {
            startBackTurn()
        }
        if (sitting) {
            playAnimation("sit/start")
        }
        playAnimation("stand_to_loop")
    }

    override fun onFinish() {
        // Clears the lock only when this cat holds it, so finishing never frees a swing that
        // another cat has claimed.
        if (villageArena.timeline.swingOwner == cat) {
            villageArena.timeline.swingOwner = null
        }

        if (swing.hasAttachedActor(cat)) {
            swing.detachActor(cat)
            swing.setAnimation("idle")
        }
    }

    val swing get() = villageArena.timeline.swing

    val swingBounds get() = cat.nav.getNode(8).position

    private fun attachBehindTrunk() {
        callback {
            if (!swing.hasAttachedActor(cat)) {
                swing.attachActor(cat, "behind_trunk", "behind_trunk", -120f, 0f)
            }
        }
    }

    private fun startBackTurn() {
        callback {
            cat.worldX = swingBounds.coords[0] - 132f
            cat.worldZ = swingBounds.coords[1]
            cat.direction = 2
        }

        playAnimation("start_back")

        attachBehindTrunk()

        if (Random.nextBoolean()) {
            playAnimation("ispect")
        }

        playAnimation("front_turn")
    }

    private fun startFrontSequence() {
        callback {
            cat.worldX = swingBounds.coords[0] - 132f
            cat.worldZ = swingBounds.coords[1]
        }

        // The first front step is a looping SwingAnimation added directly rather than through
        // playAnimation.
        var c = SwingAnimation("start_front_1")
        c.loop(true)
        addCommand(c)

        attachBehindTrunk()

        playAnimation("start_front_2")
    }

    private fun playShakeAnim(animName: String) {
        // Distance the cat travels during the jump-off animation
        val distance = when (animName) {
            "front_big_end_shakes" -> 1467.7f
            "front_short_end_shakes" -> 949f
            else -> throw IllegalStateException("Unexpected animation ${animName}")
        }

        playAnimation(animName)
        callback {
            if (swing.hasAttachedActor(cat)) {
                swing.detachActor(cat)
                swing.setAnimation("idle")
            }
            cat.direction = 2
            cat.resetAnimation()
            // Example: spot x 1000, scale 1 and front_big_end_shakes give 1000 - 132 + 1467.7 =
            // 2335.7.
            cat.worldX = swingBounds.coords[0] - 132f + distance * cat.getDistanceScale()
            cat.worldZ = swingBounds.coords[1]
        }

    }

    private fun playStandAnims() {
        playAnimation("round_front")
        playAnimation("stand_to_loop")
    }

    class SwingTreeSpawner(private val arena: VillageArena) : ScriptSpawner(Spot.SpotKind.TREE) {

        /**
         * Spot 8 is the same spot that swingBounds reads, so the positions the script sets are
         * relative to the swing this spawner starts at.
         */
        init {
            setSpotId(8)
            setOffset(arrayOf(-358f, 80f))
            setExclusive(true)
            setWaitForIdle(true)
        }

        // Only one cat may use the swing at a time
        override fun canStart(): Boolean {
            return arena.timeline.swingOwner == null
        }

        override fun createScript(): Script {
            return CatSwingsScript()
        }
    }

    companion object {

        private val sadSitAnims = AnimationNames.numbered("sit/sad_", 5, 1)
    }
}
