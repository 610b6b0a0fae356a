/*
 * Script for a single butterfly flight. onEnter picks a skin, height, direction and x, copying
 * position, skin and direction from sourceButterfly when one is set, and uses initialX when it is
 * given. onBehaviorStart queues a FlyLoopState and then, at random, either a turn, a grass landing
 * sequence or nothing.
 */
package village.butterfly

import actor.offscreen.OffscreenCommand
import app.script.Script
import arena.command.SingleAnimationCommand
import command.Command
import kotlin.random.Random
import geom.Direction
import ranges.FloatRange
import sound.SoundNames
import app.util.AnimationNames

class LandingButterfly(private val initialX: Float = Float.NaN) : ButterflyActorBase() {
    private var sourceButterfly: ButterflyTask? = null
    /**
     * DEFAULT_SIZE spans 0.1 to 0.1, so this is always 0.1, or 0.03 for fireflies; it is passed as
     * FlyLoopState's float argument.
     */
    private var flightTime: Float = DEFAULT_SIZE.start

    fun setSourceButterfly(butterfly: ButterflyTask) {
        this.sourceButterfly = butterfly
    }

    private fun getFloorY(): Float = this.arena.contextHolder.getFloor().getZ() - this.arena.contextHolder.getDepth()

    /**
     * True within a 100-unit band just below getFloorY.
     */
    private fun isNearFloor(): Boolean = this.butterfly.worldZ <= getFloorY() && this.butterfly.worldZ >= (getFloorY() - 100f)

    override fun onDispose() {
        butterfly.dispose()
    }

    override fun onEnter() {
        butterfly.name = "butterfly"
        butterfly.resetAnimation()
        butterfly.setSkin2(butterfly.getSkinName())

        // Height range runs from 300 below getFloorY to 100 above the floor z.
        val zRange = FloatRange(getFloorY() - 300f, arena.contextHolder.getFloor().getZ() + 100f)

        butterfly.worldY = -70f
        butterfly.worldZ = zRange.random()
        butterfly.direction = Direction.random()
        // Actors placed lower than the near-floor band also get worldY lowered by up to 300.
        if (butterfly.worldZ < (getFloorY() - 100f)){
            butterfly.worldY -= Random.nextFloat() * 300f
        }

        this.flightTime = DEFAULT_SIZE.random()
        if (this.butterfly.kind == ButterflyTask.Kind.FIREFLY){
            this.flightTime *= FIREFLY_SCALE
        }
        // The source overrides skin, direction and height, but x is still set below.
        val source = sourceButterfly
        if (source != null) {
            this.butterfly.setSkin2(source.getSkin2())
            this.butterfly.direction = source.direction
            this.butterfly.worldZ = source.worldZ
            this.butterfly.worldY = source.worldY
        }
        if (!this.initialX.isNaN()) {
            this.butterfly.worldX = this.initialX
            return
        }
        // Starts from the edge computed for the opposite direction and shifts up to 200 further
        // against the facing sign.
        this.butterfly.worldX = this.arenaActor.getOffscreenX(Direction.flip(this.actor.direction)) - Direction.sign(this.actor.direction) * 200.0f * Random.nextFloat()
    }

    override fun onBehaviorStart() {
        // Grass landing happens only near the floor, never for fireflies, and with 50% chance;
        // turning gets the other 50% of the remaining cases.
        val doGrass = isNearFloor() && this.butterfly.kind != ButterflyTask.Kind.FIREFLY && (Random.nextFloat() < 0.5f)
        val doTurn = !doGrass && Random.nextFloat() < 0.5f
        // A turn or landing limits the fly loop to 100 units of travel; otherwise NaN leaves it
        // unlimited.
        val maxDistance = if (doGrass || doTurn) 100f else Float.NaN
        val flyLoop = FlyLoopState(this.flightTime)
        flyLoop.setMaxDistance(maxDistance)
        // If the loop ends with exitReason "offscreen", an OffscreenCommand is appended.
        flyLoop.onFinished.add { command: Command -> onOffscreen(flyLoop, this, command) }
        addCommand(flyLoop)
        if (doTurn) {
            addCommand(SingleAnimationCommand("turn"))
            // Flips the actor's direction once the turn animation has been queued ahead of it.
            addCallback { script -> turnAround(this, script) }
        } else if (doGrass) {
            addCommand(SingleAnimationCommand("grass_down"))
            addCommand(SingleAnimationCommand(SoundNames.pick(grassIdleNames)))
            addCommand(SingleAnimationCommand("grass_up"))
        }
    }

    private fun onOffscreen(
        flyLoop: FlyLoopState,
        owner: LandingButterfly,
        command: Command
    ) {
        if (flyLoop.exitReason == "offscreen") {
            owner.addCommand(OffscreenCommand())
        }
    }

    private fun turnAround(
        owner: LandingButterfly,
        script: Script
    ) {
        owner.actor.direction = Direction.flip(owner.actor.direction)
    }

    companion object {
        private val DEFAULT_SIZE = FloatRange(0.1f, 0.1f)
        private val grassIdleNames = AnimationNames.numbered("grass_idle_", 2, 1)
        private val FIREFLY_SCALE = 0.3f
    }
}
