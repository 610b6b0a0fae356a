/*
 * Runs the pig's puddle routine: the pig walks in from the road, takes the puddle spot and keeps
 * oinking in the background. Each idle tick then picks one random scene. A bath and a spa session
 * can each happen at most once, and from the eighth idle on the routine may end. onStart must run
 * before onFinish, because it creates the oink script and claims the puddle spot that onFinish
 * releases. The nested BathScript is a small state machine that moves between back brushing, front
 * brushing and sponge, and winds itself down after enough idle ticks.
 */
package app.pig

import app.action.MoveToAction
import app.pose.ActorPose
import creature.IdleActivity
import app.util.AnimationNames
import app.script.Script
import arena.script.OinkScript
import arena.script.ScriptTarget
import geom.Direction
import geom.Vector2
import math.TimeRange
import location.LocationInfo
import spot.Spot
import kotlin.random.Random

internal class PuddleScript : IdleActivity("ScriptPigPuddleFun") {
    /**
     * Counts onIdle calls; once it passes 7, each idle has a 50% chance to end the routine.
     */
    private var idleCounter = 0
    private var spaDone = false
    private var bathStarted = false
    /**
     * Set from outside through setBathRequested. It forces the bath branch on the next idle, but
     * only if no bath has run yet.
     */
    private var bathRequested = false
    private lateinit var scriptOinking: OinkScript

    companion object {
        private val puddleClips = AnimationNames.numbered("scene/puddle/", 4, 1)
    }

    init {
        setAlwaysActive(true)
    }

    override fun onFinish() {
        val landscape = location
        val puddleSpot = landscape.getMainSpot()
        puddleSpot.setOccupant(null)
        scriptOinking.finish()
    }

    override fun onStart() {
        if (!pig.isSpawnLocked()) {
            pig.spawn()
        }
        // The oink script gets a 1000–5000 ms time range. It is finished in onFinish, which relies
        // on this lateinit field having been set here.
        scriptOinking = OinkScript(pig, PigActor.villagePigIdleNames, TimeRange(1000L, 5000L))
        scriptOinking.start()
        val landscape = location
        // Marks the puddle spot as taken by the pig. onFinish sets the occupant back to null.
        landscape.getMainSpot().setOccupant(pig)
        // The puddle is at the entrance: dispatched (action flag 1), the pig is put there at once;
        // from its routine it walks in to it from the edge of the view where it was put.
        val entrance = createTarget()
        if (hasActionFlag(1)) entrance.bind(pig) else add(MoveToAction(Vector2(entrance.getStartX(), pig.worldZ)))
        // When action flag 1 is not set, the pig is posed through a command and plays the puddle
        // start clip. When it is set, the pose is applied directly with no intro clip.
        if (!hasActionFlag(1)) {
            add(PigChangePoseAction(ActorPose.STAND))
            addPlayBlended("scene/puddle/start")
        } else {
            pig.pose = ActorPose.STAND
        }
    }

    override fun onIdle() {
        idleCounter++
        if (idleCounter > 7 && Random.nextFloat() < 0.5f) {
            addPlayBlended("scene/puddle/end")
            pig.gaitName = "run"
            val t = LocationInfo()
            t.setSkippable(true)
            attach(t)
            proceed()
            return
        }
        // Each branch draws its own random number. With no bath requested or started, the spa
        // branch chance is 0.9 × 0.2 = 0.18, the jump branch is 0.72 × 0.1 = 0.072, and a plain
        // puddle clip takes the rest.
        if ((Random.nextFloat() < 0.1f || bathRequested) && !bathStarted) {
            bathStarted = true
            if (!hasActionFlag(1)) {
                addPlayBlended("scene/bath/lay_to_sit")
            }
            // The bath runs as an attached child activity between the sit and lay transitions. The
            // lay_to_sit clip is skipped when action flag 1 is set.
            attach(BathScript())
            addPlayBlended("scene/bath/sit_to_lay")
        } else if (Random.nextFloat() < 0.2f && !spaDone) {
            spaDone = true
            addPlayBlended("scene/puddle/turn_on_back")
            addPlayBlended("scene/puddle/spa_start")
            // nextInt(2, 4) excludes the upper bound, so the idle clip repeats 2 or 3 times.
            val repeats = Random.nextInt(2, 4)
            for (i in 0 until repeats) {
                addPlayBlended("scene/puddle/spa_idle")
            }
            addPlayBlended("scene/puddle/spa_end")
            addPlayBlended("scene/puddle/turn_off_back")
        } else if (Random.nextFloat() < 0.1f) {
            addPlayBlended("scene/puddle/jump_in")
            val repeats = Random.nextInt(2, 4)
            for (i in 0 until repeats) {
                addPlayBlended("scene/puddle/idle")
            }
            addPlayBlended("scene/puddle/jump_out_down")
        } else {
            addPlayBlended(puddleClips.random(Random))
        }
    }

    val pig: PigActor
        get() = getVillage().pig

    fun setBathRequested(requested: Boolean) {
        bathRequested = requested
    }

    override fun createTarget(): ScriptTarget {
        return PuddleEntrance()
    }

    /**
     * The road entry point: a random facing, the ROAD spot kind, a z just past the road, and an x
     * of 150 when side is 1 or −200 otherwise. ownerScript ties the target back to the enclosing
     * puddle script.
     */
    inner class PuddleEntrance : ScriptTarget() {
        init {
            setDirection(Direction.random())
            setSpotKind(Spot.SpotKind.ROAD)
            setStartZ(location.getRoad().getZ() + 10f)
            setStartX(if (getDirection() == 1) 150f else -200f)
            setAutoFacing(true)
        }

        override fun ownerScript(): Script {
            return this@PuddleScript
        }
    }

    /**
     * Bath sub-activity. Each idle plays one clip for the current step or a transition clip that
     * changes the step.
     */
    class BathScript : IdleActivity("ScriptPigPuddleFun") {
        private var currentStep = BathStep.BRUSH_BACK
        private var stepCounter = 0

        enum class BathStep {
            BRUSH_BACK,
            BRUSH_FRONT,
            SPONGE
        }

        companion object {
            private val brushBackClips = AnimationNames.numbered("scene/bath/brush_back_loop_", 2, 1)
            private val brushFrontClips = AnimationNames.numbered("scene/bath/brush_front_loop_", 2, 1)
            private val spongeClips = AnimationNames.numbered("scene/bath/sponge_", 3, 1)
            private val spoonClips = AnimationNames.numbered("scene/bath/spoon_", 2, 1)

            /**
             * Unwinds from any step back to the back-brushing pose: sponge goes out to front,
             * front moves to back, then the brush end clip plays and proceed() is called. It is
             * kept in the companion and given the owner explicitly.
             */
            private fun endBrushing(owner: BathScript) {
                if (owner.currentStep == BathStep.SPONGE) {
                    owner.addPlayBlended("scene/bath/sponge_out")
                    owner.currentStep = BathStep.BRUSH_FRONT
                }
                if (owner.currentStep == BathStep.BRUSH_FRONT) {
                    owner.addPlayBlended("scene/bath/brush_front_to_back")
                }
                owner.addPlayBlended("scene/bath/brush_end")
                owner.proceed()
                // Wound down: the bath ends once the end clips have played.
                owner.complete()
            }
        }

        override fun onStart() {
            addPlayBlended("scene/bath/brush_start")
            currentStep = BathStep.BRUSH_BACK
        }

        override fun onIdle() {
            when (currentStep) {
                BathStep.BRUSH_BACK -> {
                    if (Random.nextFloat() < 0.7f) {
                        currentStep = BathStep.BRUSH_FRONT
                        addPlayBlended("scene/bath/brush_back_to_front")
                    } else {
                        addPlayBlended(brushBackClips.random(Random))
                    }
                }

                // From front brushing: 70% go to sponge; of the rest, 70% (0.21 overall) go back;
                // the remaining 0.09 loop a front clip.
                BathStep.BRUSH_FRONT -> {
                    if (Random.nextFloat() < 0.7f) {
                        currentStep = BathStep.SPONGE
                        addPlayBlended("scene/bath/sponge_in")
                    } else if (Random.nextFloat() < 0.7f) {
                        currentStep = BathStep.BRUSH_BACK
                        addPlayBlended("scene/bath/brush_front_to_back")
                    } else {
                        addPlayBlended(brushFrontClips.random(Random))
                    }
                }

                BathStep.SPONGE -> {
                    // From sponge: 30% return to front. The rest split evenly between spoon and
                    // sponge clips, 0.35 each.
                    if (Random.nextFloat() < 0.3f) {
                        currentStep = BathStep.BRUSH_FRONT
                        addPlayBlended("scene/bath/sponge_out")
                    } else if (Random.nextFloat() < 0.5f) {
                        addPlayBlended(spoonClips.random(Random))
                    } else {
                        addPlayBlended(spongeClips.random(Random))
                    }
                }
            }
            stepCounter++
            if (stepCounter >= 10) {
                addCallback { endBrushing(this) }
            }
        }
    }
}
