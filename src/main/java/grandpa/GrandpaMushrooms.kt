/*
 * Runs a grandpa character's mushroom-gathering activity as a loop of thinking steps. doStart sets
 * up a walking draft and head pose. It then either places him at a fixed spot or queues the
 * opening actions. Each doThinking call does one of two things. It may run pluckOrWander, if the
 * previous call set thinkPending. Otherwise it picks a heading with chooseNextAngle, turns it into
 * a move, clips the move against the nearest border or viewport crossing, and runs a StepAction.
 * Crossings are found by intersecting the planned ray with lines. A hard crossing replaces the
 * normal step with its own recovery through Impact.apply.
 */
package grandpa

import actions.FinishAction
import actions.IdleAction
import actions.StepAction
import animation.AnimationBuilder
import app.script.Script
import app.spine.Draft
import app.spine.LegSelector
import arena.script.DirectionHelper
import log.DebugLogger
import geom.Geometry
import geom.Line2
import geom.Vector2
import kotlin.math.sqrt
import kotlin.random.Random
import app.util.AnimationNames
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import sound.SoundNames
import util.Clock
import geom.Direction
import math.MathUtil
import village.EnterHomeCommand
import village.human.AbstractHuman
import village.human.BackgroundTask
import village.human.HomeAnimations
import actions.StandAction
import village.human.StartAction
import village.human.TrackAction
import yo.lib.mp.gl.landscape.core.LandscapeNest

class GrandpaMushrooms : GrandpaBase("grandpa_mushrooms") {

    companion object {

        private val mushroomSprites = AnimationNames.numbered("mushroom_", 16, 0)
        /**
         * Random plucks draw from every generated name except the first; defaultMushroom is chosen
         * separately in pluckOrWander.
         */
        private val mushroomNames = mushroomSprites.copyOfRange(1, mushroomSprites.size)
        private const val defaultMushroom = "mushroom_0"

        /**
         * pluckOrWander tests a plucked name against this list with `in`. A listed name always
         * takes the pluck/throw_away pick and never the fun or surprise animations.
         */
        private val poisonousMushrooms = arrayOf(
            "mushroom_1",
            "mushroom_2",
            "mushroom_4",

            "mushroom_6",
            "mushroom_7",
            "mushroom_8",

            "mushroom_12",
            "mushroom_13",
            "mushroom_14",
        )

        /**
         * Points the skeleton's "mushroom" slot at the chosen sprite name. pluckOrWander queues
         * this just before the pluck animation.
         */
        private fun setMushroomAttachment(self: GrandpaMushrooms, mushroom: String, script: Script) {
            val mushroomPartName = "mushroom"
            self.grandpa.spineObject.setAttachment(mushroomPartName, mushroom)
        }

        /**
         * Resets the same slot. It is queued after the animation, so the attachment lasts only
         * while that animation plays.
         */
        private fun clearMushroomAttachment(self: GrandpaMushrooms, script: Script) {
            val mushroomPartName = "mushroom"
            self.grandpa.spineObject.setAttachment(mushroomPartName, "")
        }

        /**
         * Runs from (leftX, topZ) to (rightX, bottomZ), so x goes from 140 down to 85. It is built
         * once through the lazy borderZone, so later walk-area changes are not seen.
         */
        private fun createBorderZone(self: GrandpaMushrooms): Line2 =
            Line2(
                Vector2(self.leftX, self.topZ),
                Vector2(self.rightX, self.bottomZ)
            )
    }


    /**
     * doThinking sets this with 50% odds while taking a walking turn. The next call clears it and
     * plucks instead, so two plucks never come from consecutive calls.
     */
    private var thinkPending = false

    /**
     * 20% of calls pause first. Of those, 80% add a delay and the rest stop and play look_for.
     * Then 80% of paused calls stop there, so 16% of calls do nothing else. The remaining calls
     * pluck with 70% odds and otherwise kick or play it_seemed.
     */
    private fun pluckOrWander() {
        val rnd = Random
        if (rnd.nextFloat() < 0.20f) {
            if (rnd.nextFloat() < 0.80f) {
                // The random value is taken as seconds and scaled to milliseconds, e.g. 2.4 gives
                // a 2400 ms delay.
                val delay = (SoundNames.randomFloat(1f, 3f) * 1000L).toLong()
                addDelay(delay)
            } else {
                arenaActor.isMoving = false
                this.addPlay("mushrooms/look_for")
            }

            if (rnd.nextFloat() < 0.80f) return
        }
        val pluck = rnd.nextFloat() < 0.70f

        // 5% of plucks use defaultMushroom and the rest pick uniformly from mushroomNames. null
        // marks a turn with no pluck.
        val mushroom: String? = if (pluck) {
            if (rnd.nextFloat() < 0.05f) {
                defaultMushroom
            } else {
                mushroomNames[rnd.nextInt(mushroomNames.size)]
            }
        } else {
            null
        }

        val anim = if (pluck) {
            // A default mushroom that misses its 80% pluck_fun roll falls through to the 40%
            // surprise / plain pluck split, like any non-poisonous one.
            val poisonous = mushroom in poisonousMushrooms

            if (poisonous) {
                // Poisonous mushrooms are either plucked or thrown away, weighted 0.40 against
                // 0.10.
                SoundNames.pickWeighted(
                    0.40f to "mushrooms/pluck",
                    0.10f to "mushrooms/throw_away"
                )
            } else if (mushroom == defaultMushroom && rnd.nextFloat() < 0.80f) {
                "mushrooms/pluck_fun"
            } else {
                if (rnd.nextFloat() < 0.40f) {
                    "mushrooms/pluck_surprise"
                } else {
                    "mushrooms/pluck"
                }
            }
        } else {
            // With no pluck, a kick animation and it_seemed get equal weight.
            SoundNames.pickWeighted(
                0.5f to pickKickAnimation(),
                0.5f to "mushrooms/it_seemed",
            )
        }
        // Both branches stop movement before queuing their animation.
        arenaActor.isMoving = false

        if (pluck) {
            // mushroom is non-null whenever pluck is true; the check narrows the type for capture
            // in the lambda.
            checkNotNull(mushroom)
            // The order is attach, animate, clear, so the mushroom attachment appears for exactly
            // the length of the animation.
            addCallback { setMushroomAttachment(this, mushroom, it) }
            this.addPlay(anim)
            addCallback { clearMushroomAttachment(this, it) }
        } else {
            this.addPlay(anim)
        }
    }

    /**
     * Undoes the skin source and head pose that doStart set on grandpa.
     */
    override fun doFinish() {
        p("GrandpaMushrooms.doFinish()")
        grandpa.setSkinSource(null)
        grandpa.setHeadPose(null)
    }

    override fun isAvailableNow(): Boolean {
        // Only offered while the environment is not blocked and the season is summer or autumn.
        val season = landscapeView.getContext().getModel().season
        return !grandpaState.isBlocked() && (season == "summer" || season == "autumn")
    }

    override fun doStart() {
        p("GrandpaMushrooms.doStart()")

        with(grandpa) {

            // The foot heights and side step offsets below are multiplied by the actor or grandpa
            // scale. At scale 2, for example, the start foot height is 16 and the front step
            // offset is (1.1, 9.9).
            val ds = Draft()
            ds.setName("mushrooms")

            val place = DirectionHelper.Side.FRONT
            val at = AnimationBuilder("mushrooms").apply {
                setMovingWalkAnim("mushrooms/walk")
                setStepLength(0.55f)
                setWalkCyclesPerSecond(7)
                setHalfsPerSec(5)

                setFeetAbsoluteStartHeight(LegSelector(8f * grandpa.getScale()))
                setFeetAbsoluteHeight(LegSelector(6.1f * grandpa.getScale()))

                // Only the DIAGONAL angle type is given, with the FRONT and BACK sides.
                setStandardStepZ(
                    mapOf(
                        DirectionHelper.AngleType.DIAGONAL to mapOf(
                            place to LegSelector(Vector2(0.55f, 4.95f).times(grandpa.getScale())),
                            DirectionHelper.Side.BACK to LegSelector(Vector2(11.13f, 3.50f).times(grandpa.getScale()))
                        )
                    )
                )
                setStandardFeetHeight(
                    mapOf(
                        DirectionHelper.AngleType.DIAGONAL to mapOf(
                            place to LegSelector(Vector2(3.57f, 3.00f).times(grandpa.getScale())),
                            DirectionHelper.Side.BACK to LegSelector(Vector2(2.17f, 1.28f).times(grandpa.getScale()))
                        )
                    )
                )
            }

            ds.setType(at)
            ds.setDescription("mushrooms/rotation/180")
            ds.setSettings(Draft.Flags().apply {
                setEnabled(false)
                setHighlighted(true)
            })

            this.setSkinSource(ds)
        }

        with(grandpa) {
            setHeadPose(HomeAnimations("mushrooms/home_out", "mushrooms/home_in"))
            gaitName = "walk"
            setDirection(2)
        }

        // With action flag 1 he is placed at x 0, 200 below topZ in z, with no queued actions.
        // Otherwise the four actions are queued in this order.
        if (hasActionFlag(1)) {
            setDirection2(1)
            setWorldPosition(Vector2(0f, topZ - 200f))
        } else {
            this.addCommand(IdleAction())
            this.addCommand(BackgroundTask.Runner())
            this.addCommand(StandAction())
            this.addCommand(TrackAction())
        }
    }

    override fun getSpeed() = 2f

    /** Asked to wind up (he is spent), he walks back to the door and goes in. */
    override fun requestExit(): Boolean {
        addCommand(FinishAction(2))
        addCommand(EnterHomeCommand())
        finishScene()
        return true
    }

    /**
     * && binds tighter than ||, so any mushrooms/idle animation passes even if it contains
     * "home_". Walk animations pass only without "home_".
     */
    override fun canPlayWalkAnim(baseAnim: String): Boolean {
        return baseAnim.startsWith("mushrooms/walk") && !baseAnim.contains("home_") ||
                baseAnim.startsWith("mushrooms/idle")
    }

    /**
     * Used after a viewport respawn. The first step runs at once; runQueue then starts the queued
     * idle and start actions behind it.
     */
    private fun setupFirstSteps() {
        val firstStepFromHome = StepAction(2, Vector2(0f, 0f))
            .apply { setTurnDirection(1) }

        this.enqueueNow(firstStepFromHome)
        this.addCommand(IdleAction())
        this.addCommand(StartAction())

        this.proceed()
    }

    /**
     * A position counts as out of bounds when x is above 500 or z is above the walk area's max Z.
     * In rd mode this stops the landscape from playing. Otherwise it records the coordinates,
     * schedules a throw 500 ms later in debug builds, moves grandpa to x 0 at the safe Z, and logs
     * the error.
     */
    private fun handleOutOfBounds(pos: Vector2? = null) {

        val p = pos ?: this.grandpa.getWorldPositionXZ()

        if (p.getData()[0] > 500f || p.getData()[1] > arena.contextHolder.levelConfig.getWalkArea().getMaxZ().getValue()) {
            if (MpLogger.rd) {
                (arenaActor.parent as LandscapeNest).setPlay(false)
            } else {
                DebugLogger.setFloat("x", p.getData()[0])
                DebugLogger.setFloat("z", p.getData()[1])

                val error = IllegalStateException(
                    "DEFERRED 500 ms. " +
                            "Grandpa gone way too far")

                if (Clock.isDebug) {
                    arena.engine.threadController.postDelayed(500L) { throw error }
                }

                grandpa.setWorldX(0f)
                grandpa.setWorldZ(arena.contextHolder.levelConfig.getWalkArea().getSafeZ().getValue())

                DebugLogger.logException(error)
            }
        }
    }

    /**
     * 180 000 ms, three minutes. ViewportImpact compares elapsedMillis against it before
     * teleporting grandpa back to the top.
     */
    private val timeoutMs = 180_000L

    override fun doThinking() {

        if (thinkPending) {
            thinkPending = false
            pluckOrWander()
            return
        } else {
            thinkPending = Random.nextFloat() < 0.50f
        }


        handleOutOfBounds()


        val nextDirection = chooseNextAngle()

        // Straight headings move 100–400 units and diagonal ones 50–75.
        var forward = grandpa.angleToDelta(
            nextDirection,
            if (DirectionHelper.isStraight(nextDirection)) {
                Random.nextFloat() * 300f + 100f
            } else {
                Random.nextFloat() * 25f + 50f
            }
        )
        val pos = getHuman().getWorldPositionXZ()
        val currentAngle = (arenaActor as? AbstractHuman)?.actualDirectionSuffix

        p("doThinking(), delta=$forward, pos=$pos, currentAngle=$currentAngle, nextAngle=$nextDirection")

        // A non-hard impact only shortens the move to its delta. A hard one runs its own recovery
        // and skips the normal step.
        val impact = pickNearestImpact(forward)

        impact?.also {
            val h = it.isHard

            p("impact=$it, isHard=$h")

            forward = it.delta

            if (it.isBlocking) {
                // Deltas longer than 500 are only logged as severe; the step still uses them.
                val len = sqrt(forward.getData()[0] * forward.getData()[0]
                        + forward.getData()[1] * forward.getData()[1])
                if (len > 500f) {
                    severe("impact delta length is too long")
                }
            }

            if (it.isHard) {
                it.execute()
                return
            }
        }

        p("before stepgo")

        addStepTo(grandpa.getWorldPositionXZ().plus(forward))

        p("after stepgo")
    }

    private fun addStepTo(destination: Vector2) {
        p("addStepGo(), dst=$destination")

        // The step may turn and move diagonally to reach the destination.
        val step = StepAction(destination)
            .apply {
                setAllowTurn(true)
                setAllowDiagonal(true)
            }
        this.enqueueNow(step)
    }

    private val borderZone by lazy { createBorderZone(this) }
    private val bottomZ get() = arena.contextHolder.levelConfig.getWalkArea().getBottomZ().getValue()
    private val topZ get() = arena.contextHolder.levelConfig.getWalkArea().getTopZ().getValue()
    private val leftX get() = zoneWidth - 50f
    private val rightX get() = zoneHeight - 50f
    private val zoneWidth = 190f
    private val zoneHeight = 135f

    /**
     * The ray runs from grandpa along pos and is lengthened by 50 units. It is tested against the
     * zone diagonal and the top and bottom walk-area lines, but only against lines whose side test
     * places the lengthened end inside. A crossing at t ≤ 0 returns a hard impact at once. For 0 <
     * t ≤ 1, the lengthened ray is scaled to t and pulled back 50, and the shortest such move is
     * kept.
     */
    private fun findBorderImpact(pos: Vector2): Impact? {
        val forward = Line2(this.grandpa.getWorldPositionXZ(),
            this.grandpa.getWorldPositionXZ().plus(pos))
        val forwardWithRayConst = forward.copy()
        forwardWithRayConst.extend(50f)

        val zone = this.borderZone
        val topSide = Line2(
            Vector2(0f, topZ),
            Vector2(100f, topZ),
        )

        val bottomSide = Line2(
            Vector2(100f, bottomZ),
            Vector2(0f, bottomZ),
        )
        val rect = arrayOf(zone, topSide, bottomSide)

        // minT is read only when delta was set.
        var minT = 0f
        var delta: Vector2? = null

        rect.forEach {
            if (Geometry.isPointInside(it, forwardWithRayConst.getEnd())) {

                val t = forwardWithRayConst.intersect(it)

                if (t != null && !(t > 1f)) {
                    if (t <= 0f) {
                        // hard
                        return BorderImpact(t, pos.times(t)).apply { isHard = true }
                    } else {
                        val testDelta = forwardWithRayConst.copy()
                        testDelta.scale(t)
                        testDelta.extend(-50f)
                        val current = delta
                        if (current != null) {
                            val b = testDelta.getDelta()
                            val bl = sqrt((b.getData()[0] * b.getData()[0]
                                    + b.getData()[1] * b.getData()[1]))
                            val ll = sqrt((current.getData()[0] * current.getData()[0]
                                    + current.getData()[1] * current.getData()[1]))

                            // keep only the nearest crossing
                            if (!(bl < ll)) return@forEach
                        }
                        delta = testDelta.getDelta()
                        minT = t
                    }
                }
            }
        }

        delta?.also {
            val t = minT

            // The move is hard when the remaining delta is under 50. For example, a 200 ray
            // lengthened to 250 and crossed at t = 0.6 gives 150 − 50 = 100, which is not hard.
            return BorderImpact(t, it).apply {
                val deltaLen = sqrt((it.getData()[0] * it.getData()[0]
                        + it.getData()[1] * it.getData()[1]))
                isHard = deltaLen < 50f
            }
        }
        return null
    }

    /**
     * A negative x move tests side 1 and any other move tests side 2, using the side line inset by
     * 300. A move ending beyond it is clipped at t in (0, 1]. At t ≤ 0 a hard impact is built
     * instead, from a 100-unit horizontal probe in the facing direction against the un-inset line;
     * checkNotNull throws if that probe misses.
     */
    private fun findViewportImpact(pos: Vector2): Impact? {

        val side = if (pos.getData()[0] < 0f) {
            1
        } else {
            2
        }
        val sideLine = buildSideLine(side, 300f)

        val forward = Line2(grandpa.getWorldPositionXZ(), grandpa.getWorldPositionXZ().plus(pos))

        val intersection = forward.getEnd()
        if (!Geometry.isPointInside(sideLine, intersection)) return null

        val t = forward.intersect(sideLine)

        if (t != null && !(t > 1f)) {
            if (t <= 0f || t > 1f) {

                val delta = Vector2(100f * Direction.sign(grandpa.getDirection()), 0f)
                val forward2 = Line2(grandpa.getWorldPositionXZ(), grandpa.getWorldPositionXZ().plus(delta))
                val sideLine2 = buildSideLine(side, 0f)
                val t2 = checkNotNull(forward2.intersect(sideLine2))
                return ViewportImpact(side, t2, delta.times(t2)).apply { isHard = true }
            } else {
                return ViewportImpact(side, t, pos.times(t))
            }
        } else {
            return null
        }
    }

    // Line along the viewport side, kept at least 300 away from the center.
    private fun buildSideLine(side: Int, inset: Float): Line2 {
        val projection = arenaActor.getProjection()

        val eyeY = projection.getNearZ()
        val lineZ = eyeY + 500f
        var outX = Direction.sign(side) * 300f
        // The far end keeps the ±300 point at the same screen X at depth lineZ, so the line
        // follows the perspective instead of staying at one world X.
        var outFarX = projection.toWorldX(projection.toScreenX(outX, eyeY), lineZ)

        val shiftedX = arenaActor.getViewportSideWorldXAtZ(side, eyeY) - Direction.sign(side) * inset
        val shiftedFarX = arenaActor.getViewportSideWorldXAtZ(side, lineZ) - Direction.sign(side) * inset

        // The shifted viewport line replaces the ±300 line when it lies at or beyond it on that
        // side.
        if (!(Direction.sign(side) * (shiftedX - outX) < 0f)) {
            outX = shiftedX
            outFarX = shiftedFarX
        }

        val a = Line2(
            Vector2(outX, eyeY),
            Vector2(outFarX, lineZ)
        )
        // Side 2 gets the reversed line, so the two sides mirror each other's direction.
        if (side == 2) a.reverse()
        return a
    }

    /**
     * A lone impact is returned as is. A non-blocking border impact (t ≤ 0) always wins. A
     * blocking border impact loses to a non-blocking viewport impact. When both block, the shorter
     * delta wins, with ties going to the border.
     */
    private fun pickNearestImpact(delta: Vector2): Impact? {
        val viewportImpact = findViewportImpact(delta)
        val borderImpact = findBorderImpact(delta)
        if (viewportImpact == null && borderImpact == null) return null

        if (viewportImpact == null) return borderImpact!!

        if (borderImpact == null) return viewportImpact

        if (borderImpact.isBlocking) {
            if (!viewportImpact.isBlocking) {
                return viewportImpact
            } else {
                val du = viewportImpact.delta.let {
                    sqrt((it.getData()[0] * it.getData()[0]
                            + it.getData()[1] * it.getData()[1]))
                }
                val db = borderImpact.delta.let {
                    sqrt((it.getData()[0] * it.getData()[0]
                            + it.getData()[1] * it.getData()[1]))
                }

                return if (du < db) {
                    viewportImpact
                } else {
                    borderImpact
                }
            }

        } else {
            return borderImpact
        }
    }

    private fun pickKickAnimation(): String {
        val kickMuhomorAnim = "mushrooms/kick_muhomor"
        val kickPoganka = "mushrooms/kick_poganka"
        // SoundNames.pick chooses between the two kick animations.
        return SoundNames.pick(
            arrayOf<String>(
                kickMuhomorAnim,
                kickPoganka,
            )
        )
    }

    /**
     * t is the crossing parameter along the tested ray and delta is the clipped move. isBlocking
     * means the crossing lies ahead (t > 0). The finders set isHard to choose recovery over
     * clipping.
     */
    private abstract class Impact(
        val t: Float, val delta: Vector2
    ) {

        var isHard = false

        fun execute() {
            apply()
        }

        abstract fun apply()

        val isBlocking: Boolean get() = t > 0f

        override fun toString(): String {
            return "delta=$delta"
        }
    }

    private inner class ViewportImpact(
        private val side: Int, t: Float, delta: Vector2
    ) : Impact(t, delta) {

        /**
         * Walks up to the side and waits 500 ms, then the callback moves grandpa off-viewport. If
         * he faces direction 1 and the timeout has passed, he is instead moved to topZ and
         * restarted with setupFirstSteps. Otherwise he faces away from the side, is placed at
         * getViewportX, and steps 200 back in. His angle is 0 for direction 2 and 180 otherwise.
         */
        override fun apply() {
            addStepTo(grandpa.getWorldPositionXZ().plus(delta))
            addDelay(500L)
            addCallback {
                fun moveOffViewport(it: Script) {
                    p("Off Viewport spawn, impact.side=${Direction.nameOf(side)}, " +
                            " pos=${grandpa.getWorldPositionXZ()}")

                    if (grandpa.getDirection() == 1 && elapsedMillis > timeoutMs) {
                        with(grandpa) {
                            setWorldZ(topZ)
                            setWorldX(getViewportX())
                        }

                        handleOutOfBounds()

                        setupFirstSteps()
                        return
                    } else {
                        grandpa.setDirection(Direction.opposite(side))
                    }

                    grandpa.setWorldX(getViewportX())

                    p("new offViewportWorldX=${grandpa.getWorldX()}, direction=${grandpa.getDirection()}, " +
                            "viewportSideWorldX.left=${grandpa.edgeX(1)}")

                    handleOutOfBounds()

                    grandpa.setStand(if (grandpa.getDirection() == 2) 0 else 180)
                    enqueueNow(
                        StepAction(
                            Vector2(grandpa.getWorldX() +
                                    Direction.sign(grandpa.getDirection()) * 200f,
                                grandpa.getWorldZ())
                        )
                    )
                }
                moveOffViewport(it)
            }
        }

        /**
         * Returns whichever of ±300 and the off-viewport border lies farther out on this side. For
         * example, with a sign of −1 and a border at −250, −1 × (−250 + 300) is below 0, so −300
         * is used.
         */
        fun getViewportX(): Float {
            val init = Direction.sign(side) * 300f
            val viewportBorder = grandpa.getOffscreenX(side)
            if (Direction.sign(side) * (viewportBorder - init) < 0f) {
                return init
            } else {
                return viewportBorder
            }
        }

        override fun toString(): String {
            return "View, ${super.toString()}, side=${Direction.nameOf(side)}"
        }
    }

    private inner class BorderImpact(
        t: Float, delta: Vector2
    ) : Impact(t, delta) {

        override fun apply() {
            // Relative turns are tried in list order: ±45, ±90, ±135, then 180.
            val order = arrayOf(
                4f to -45,
                4f to +45,

                3f to -90,
                3f to +90,

                2f to -135,
                2f to +135,

                1f to 180)

            val currentAngle = grandpa.direction2()

            var bestConstructed: Int? = null

            val verticalHasSkins = grandpa.requireSkinSource().requireSettings().isHighlighted()

            // Each turn is probed with a 50-unit move for a new border impact, and the first free
            // one is taken. For example, a current angle of 0 with −45 probes 315. Vertical angles
            // are skipped without vertical skins. If no turn is free it throws. Without vertical
            // skins, a diagonal that changes horizontal side is swapped for the first free angle
            // divisible by 180, which must share the diagonal's side.
            fun find() {
                p("searching for way out...")

                val smartFirst = mutableListOf<Pair<Float, Int>>()
                (0..6).forEach skip@{

                    val (weight, i) = order[it]

                    val constructedAngle = (currentAngle + i + 360) % 360

                    if (DirectionHelper.isVertical(constructedAngle) && !verticalHasSkins) {
                        p("vertical angle skipped, angle=$constructedAngle")
                        return@skip
                    }

                    val reactionDelta = grandpa.angleToDelta(constructedAngle, 50f)
                    val newImpact = findBorderImpact(reactionDelta)
                    if (newImpact != null) {
                        p("relAngle=$i, impact=$newImpact, reactionDelta=$reactionDelta")
                    }
                    if (newImpact == null) {
                        smartFirst.add(weight to constructedAngle)
                    }
                }

                if (smartFirst.isEmpty()) {
                    DebugLogger.setString("pos", grandpa.getWorldPositionXZ().toString())
                    DebugLogger.setInt("currentAngle", currentAngle)

                    throw IllegalStateException("Border hard impact. No way out found.")
                }
                bestConstructed = smartFirst
                    .first()
                    .second

                if (!verticalHasSkins) {
                    if (DirectionHelper.isDiagonal(bestConstructed!!)
                        && DirectionHelper.getHorizontalSide(currentAngle) != DirectionHelper.getHorizontalSide(bestConstructed!!)
                    ) {
                        val onSameAxis = smartFirst.firstOrNull { it.second % 180 == 0 }
                        if (onSameAxis != null) {
                            check(DirectionHelper.getHorizontalSide(onSameAxis.second) == DirectionHelper.getHorizontalSide(bestConstructed!!))
                            bestConstructed = onSameAxis.second
                        }
                    }

                }
            }

            find()

            val reactionDelta = grandpa.angleToDelta(bestConstructed!!, 50f)

            p("after hard impact, delta=$reactionDelta, bestAngle=$bestConstructed")

            addStepTo(grandpa.getWorldPositionXZ().plus(reactionDelta))
        }

        override fun toString(): String {
            return "Border, ${super.toString()}"
        }
    }

    /**
     * Facing direction 2 with x > 0, a 100-unit ray along +x is tested against borderZone. A
     * crossing at t turns grandpa around with chance mapped from t×100 over 0..250 onto 1..0.01.
     * So t = 0 is certain, and t = 1 gives 1 − 0.4 × 0.99 = 0.604.
     */
    private fun chooseNextAngle(): Int {

        val currentAngle = grandpa.direction2()

        val borderTraversal = if (grandpa.getDirection() == 2 && getHuman().getWorldX() > 0f) {
            val ray = Line2(
                Vector2(getHuman().getWorldX(), getHuman().getWorldZ()),
                Vector2(getHuman().getWorldX() + 100f, getHuman().getWorldZ())
            )
            ray.intersect(borderZone)?.let {
                val r = MathUtil.map(
                    it * 100f,
                    0f, 250f,
                    1f, 0.01f)
                Random.nextFloat() < r
            } ?: false
        } else {
            false
        }
        val keepCourse = Random.nextFloat() < 0.50f

        if (borderTraversal) {
            return (currentAngle + 180) % 360
        }

        // Keeping course leaves a diagonal unchanged and turns a straight heading by 45 either
        // way. Without keeping course, dropFrequentlyAngle chooses the heading.
        if (keepCourse) {
            if (DirectionHelper.isDiagonal(currentAngle)) {
                return currentAngle
            }
            check(DirectionHelper.isStraight(currentAngle))
            return currentAngle +
                    if (Random.nextBoolean()) 45 else -45
        }

        return DirectionHelper.dropFrequentlyAngle(currentAngle)
    }

}
