/*
 * A repeatable level activity, allowed up to three repeats at probability 0.5, in which the actor
 * cow skates around a fixed point. Its methods do not move the cow directly. They queue commands,
 * callbacks and parallel moves that play in order through a lazily built HumanController. onStart
 * places the cow and plays the start animation. Each onUpdate queues turns and randomly chosen
 * skating animations. onEnd queues the end animation and a final skate move. finishSkating sets
 * direction 2 during the update sequence, and onEnd requires that direction.
 */
package app.village.cow

import geom.Vector2
import app.level.LevelActivity
import app.level.VillageArena
import app.pig.PigActor
import app.pig.PigJudgeScript
import app.util.AnimationNames
import app.village.skate.SkateMoveCommand
import spot.Spot
import kotlin.random.Random
import app.scene.SkateInteraction as HumanController

class CowIceSkatingSession : LevelActivity("cowIceSkating") {

    /**
     * Built on first access and reused afterwards, so onStart and every queued PlayCommand share
     * one controller.
     */
    private val skateController = lazy { createController(this) }

    init {
        setRepeatable(true)
        setMaxRepeats(3)
        setProbability(0.5f)
    }

    fun getArena(): VillageArena {
        return getBaseArena() as VillageArena
    }

    private fun getVillageGroup(): PigActor {
        return getArena().pig
    }

    private fun createController(session: CowIceSkatingSession): HumanController {
        return HumanController(session.getArena())
    }

    private fun applySkateSkins() {
        // Sets the four attachment slots skate_1 to skate_4 to the skate attachment.
        for (index in 1..4) {
            getCow().spineObject.setAttachment("skate_" + index, "skate")
        }
    }

    private fun getCow(): Cow {
        return actor as Cow
    }

    private fun faceRight() {
        getCow().direction = 1
    }

    private fun resetToStart() {
        getCow().worldX = skateArea.toArray()[0]
    }

    private fun startSkating(legIndex: Int) {
        // Places the cow 1819.9 projected units to the right of the area's X, then re-applies the
        // pose, the skates and the leading leg that onEnd captured.
        val startX = skateArea.toArray()[0] + getCow().getProjectedScale() * 1819.9f
        getCow().worldX = startX
        getCow().resetPose()
        applySkateSkins()
        getCow().setDirectionLocked(false)
        getCow().leadingLeg = legIndex
    }

    private fun finishSkating() {
        getCow().worldX =
            skateArea.toArray()[0] + getCow().getProjectedScale() * 2948.0f * getCow().getDirectionSign()
        getCow().direction = 2
    }

    override fun onStart() {
        val humanController = skateController.value
        humanController.start()
        if (!getCow().isInScene()) {
            getCow().enterScene()
        }
        getCow().direction = 1
        getCow().setWanderEnabled(false)
        getCow().resetPose()
        // With flag 1 set, the cow is only placed at the area's X and Z. It keeps no skates and no
        // start animation is queued.
        if (hasFlag(1)) {
            getCow().setWorldPositionXZ(skateArea)
            return
        }
        getCow().worldZ = skateArea.toArray()[1]
        getCow().setSurface(Spot.SpotKind.UNDEF)
        applySkateSkins()
        val startX = skateArea.toArray()[0] + getCow().getProjectedScale() * 1572.0f
        val offscreenX = getCow().getOffscreenX(2)
        // When the start point is already beyond the cow's offscreen X, the cow starts there and
        // no move command is needed.
        if (startX > offscreenX) {
            getCow().worldX = startX
        } else {
            // Start beyond the visible edge, shifted by whole gait loops
            val legIndex = getCow().getDirectionalIndex(1)
            val gaitOffset = getCow().getGaitOffset() ?: error("Required value was null.")
            val legOffset = gaitOffset.getForLeg(legIndex) as Float
            val loopDuration = getCow().getCycleDistance()
            // Example: startX 1000, offscreenX 1500 and loopDuration 200 give loops 2. Skipping 3
            // loops moves 600, so x is 1600 plus the leg offset, past the edge by a whole number
            // of loops. The parallel move is then given startX.
            val loops = ((offscreenX - startX) / loopDuration).toInt()
            val loopsToSkip = loops + 1
            val skipDistance = loopDuration * loopsToSkip
            val x = startX + skipDistance + legOffset
            getCow().worldX = x
            val moveCommand = SkateMoveCommand(startX)
            moveCommand.setLegIndex(legIndex)
            addParallel(moveCommand)
        }
        playAnimation("skates/start")
    }

    override fun onUpdate() {
        getCow().worldX = skateArea.toArray()[0]
        // The pig judge can only appear during the first repeat and only while the pig is out of
        // the scene, and even then only half the time.
        if (!getVillageGroup().isInScene() && getRepeatIndex() == 0) {
            if (Random.nextFloat() < 0.5f) {
                getVillageGroup().startScript(PigJudgeScript())
            }
        }
        // Every repeat except the one with one repeat left first turns the cow back to direction
        // 1.
        if (getRepeatsLeft() != 1) {
            addCallback { faceRight() }
            playAnimation("skates/turn")
        }
        val names = skateAnimationNames
        val animationName = names.random(Random)
        playAnimation(animationName)
        // Runs in sequence after the random animation, setting direction 2 before the closing turn
        // and second animation.
        addCallback { finishSkating() }
        playAnimation("skates/turn")
        val animationName2 = names.random(Random)
        playAnimation(animationName2)
    }

    fun playAnimation(name: String) {
        addCommand(HumanController.Anim(getController(), name))
    }

    override fun onEnd() {
        // Throws IllegalStateException unless the update sequence left the cow facing direction 2.
        check(getCow().direction == 2)
        // Read now, at queue time, so the later startSkating callback uses this leg index even
        // though the cow moves in between.
        val legIndex = getCow().getDirectionalIndex(2)
        addCallback { resetToStart() }
        playAnimation("skates/end")
        addCallback { startSkating(legIndex) }
        val moveCommand = SkateMoveCommand()
        moveCommand.setLegIndex(legIndex)
        moveCommand.setFinal(true)
        addParallel(moveCommand)
    }

    fun getController(): HumanController {
        return skateController.value
    }

    companion object {
        private val skateArea = Vector2(940.0f, 1070.0f)
        private val skateAnimationNames = AnimationNames.numbered("skates/default_", 5, 1)
    }
}
