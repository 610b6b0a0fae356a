/*
 * Idle behaviour for the cow, set as not interruptible. Each runBehavior pass chooses, in priority
 * order, among a reserved interaction, a rare winter script, a return home from a yard visit, and
 * plain wandering. The returnHome flag connects passes: walkAway and returnToBackyard set it, and
 * runBehavior clears it once the cow can walk again. The same class also runs the UFO abduction
 * chain and answers the milking activity by moving the cow to its stall.
 */
package app.village.cow

import app.pig.getSeasonId
import app.pig.getSpots
import app.pig.getVillage
import actions.GoToAction
import actions.StandAction
import actions.StepAction

import app.ufo.UfoActor as Ufo
import ufo.UfoFlightScript
import ufo.UfoReleaseScript

import creature.IdleActivity
import behavior.InteractionScript

import geom.Vector2

import app.launcher.Launcher as VillageMap

import geom.Direction

import chance.RandomGenerator

import timing.PauseTimes

import sound.SoundNames

import app.village.cow.CowGraze as CowWanderScript

import arena.script.ActivityResult
import arena.script.Interaction

import command.WaitScriptCommand as WaitForScript
import command.WaitTaskCommand as WaitForSignal

import village.interactions.InteractionGrandmaCowMilk

class CowWanderBehavior : IdleActivity("cow_wander") {
    var activityId:String? = null
    /**
     * Set when the cow should come back on a later pass. runBehavior clears it only when the cow
     * is neither resting nor unable to walk.
     */
    private var returnHome: Boolean = false

    init {
        setInterruptible(false)
    }

    val cow: Cow get() = arenaActor as Cow
    val ufo: Ufo get() = getVillage().ufo

    override fun onIdle() {
        // A reserved, available interaction outranks everything else and ends this pass as the
        // final script.
        val interaction = this.findInteraction()
        if (interaction != null && interaction.isAvailable()) {
            val activity = InteractionScript(interaction)
            activity.setResumed(true)
            runFinalScript(activity)
            return
        }
        // In winter there is a 5% chance per pass of running the winter script instead.
        if (getSeasonId() == "winter" && RandomGenerator.nextFloat() < 0.05f) {
            runFinalScript(CowWinterScript())
            return
        }
        if (returnHome) {
            if (cow.isResting() || !cow.canWalk()) {
                // A resting cow, or one that cannot walk, waits a minute and keeps returnHome set
                // for the next pass.
                addDelay(60000L)
                return
            } else {
                returnHome = false
                if (!cow.isPresent()) cow.enter()
                // When nobody occupies the road spot, there is a 5% chance the cow walks along the
                // road instead of going home.
                if (getSpots().getRoadSpot().getOccupant() == null && RandomGenerator.nextFloat() < 0.05f) {
                    beginWander()
                    return
                }
                cow.setLocation(getSpots().getYardSpot().getLocation())
                cow.goHome()
            }
        }
        startWander()
    }

    private fun startWander() {
        // A free cow takes one step and then stands in a loop; the stand now and then ends in a moo
        // or its fart idle. Otherwise, and on one pass in ten, the wander script (its grazing) ends
        // the pass.
        if (cow.isFree() && RandomGenerator.nextFloat() >= 0.1f) {
            // At the edge of its walk range it turns round first, so that step after step it stays in view.
            if (!cow.getWalkRange().contains(cow.getPointAhead(1).x)) cow.direction = Direction.opposite(cow.direction)
            runSubScript(StepAction())
            val waitActivity = StandAction()
            waitActivity.setLooped(true)
            runSubScript(waitActivity)
            val idle = RandomGenerator.nextFloat()
            if (idle < 0.2f) runSubScript(MooAnimation(SoundNames.pick(mooIdles))) else if (idle < 0.3f) whenDone { cow.playFartIdle() }
        } else {
            runFinalScript(CowWanderScript())
        }
    }

    override fun startTask(): Boolean {
        // Hides the character and sends it to the backyard, which also sets returnHome.
        cow.setVisible(false)
        returnToBackyard()
        return true
    }

    fun leaveWhenDone() {
        whenDone { walkAway() }
    }

    private fun walkAway() {
        if (cow.isPresent()) {
            cow.leave()
        }
        cow.direction = Direction.random()
        cow.setLocation(getSpots().getYardSpot().getLocation())
        if (cow.isResting() || !cow.canWalk()) {
            returnHome = true
            return
        }
        // Outcomes split as follows: 10% road walk, 40% idle and wander, and 50% mark for return
        // followed by a random pause.
        if (RandomGenerator.nextFloat() < 0.5f) {
            if (RandomGenerator.nextFloat() < 0.2f) {
                beginWander()
            } else {
                cow.startIdle()
                startWander()
            }
        } else {
            returnHome = true
            addDelay(PauseTimes.randomPause())
        }
    }

    fun beginWander() {
        val cow = this.cow
        cow.setLocation(VillageMap.Location.ROAD)
        cow.prepareWalk()
        cow.runScript(CowWalkScript())
    }

    private fun returnToBackyard() {
        returnHome = true
        val destination = VillageMap.Location.BACKYARD
        val direction: Int
        // Half the time the character keeps its facing and pauses before walking. Otherwise it
        // turns round and goes at once.
        if (RandomGenerator.nextFloat() < 0.5) {
            direction = cow.direction
            addDelay(PauseTimes.randomPause())
        } else {
            direction = Direction.opposite(cow.direction)
        }
        goTo(destination, direction)
    }


    fun tryAbduction(): Boolean {
        // The chance scales with UFO activity, so a level of 5 gives 5 * 0.02 = 10%. The cow must
        // also be in the backyard and visible, and the UFO must not be busy.
        if (RandomGenerator.nextFloat() < ufo.abductionRate() * 0.02f && cow.getLocation() == VillageMap.Location.BACKYARD && getVillage().isAbductable(cow)) {
            if (!ufo.hasActivity()) {
                cow.setAbducted(true)
                ufo.activity = "cowUfoAbduction"
                startAbduction(false)
                return true
            }
        }
        return false
    }

    fun startAbduction(useMilkColor: Boolean) {
        val o = ufo
        val abductionId = "cowUfoAbduction"
        // Waits for the UFO's ready signal before the abduction script starts.
        runSubScript(WaitForSignal(o.createReadySignal()))
        runChild(CowUfoAbduction()) { script ->
            if (!script.isCancelled) {
                cow.activity = abductionId
                ufo.activity = abductionId
                val currentScript = ufo.getCurrentScript()
                // If the UFO is still flying, waits for that flight script to finish before the
                // 5-second pause.
                if (currentScript is UfoFlightScript) {
                    runSubScript(WaitForScript(currentScript))
                }
                addDelay(5000L)
                // The cow is set down at the road spot when useMilkColor is set, and at the yard
                // spot otherwise.
                cow.setLocation(if (useMilkColor) getSpots().getRoadSpot().getLocation() else getSpots().getYardSpot().getLocation())
                val range = cow.getWalkRange()
                // Shrinks the walk range by the cow's width before choosing the release x, so the
                // drop point is kept inside.
                range.grow(-cow.getBounds().getWidth())
                val p = SoundNames.randomFloat(range.min, range.max)
                cow.direction = Direction.fromSign(-p)
                val release = UfoReleaseScript(Vector2(p, cow.getStallPosition().getZ()), abductionId)
                release.setSoundPath("scene/abduction/release")
                runChild(release) { releaseScript ->
                    if (!releaseScript.isCancelled) {
                        cow.setAbducted(false)
                        // After release, the busted sequence always runs with useMilkColor, and
                        // runs at a 50% chance otherwise: step two ahead, stand, play the sound,
                        // then shift and end.
                        if (useMilkColor || RandomGenerator.nextFloat() < 0.5f) {
                            val step = StepAction()
                            step.setTarget(cow.getPointAhead(2))
                            runSubScript(step)
                            runSubScript(StandAction.create(2))
                            gameContext.playSound("scene/abduction/busted")
                            whenDone {
                                cow.clearAllTracks()
                                val actor = cow
                                // Moves the cow 143.7 world units, scaled by its world scale, in
                                // the direction it faces.
                                actor.worldX = actor.worldX + Direction.sign(cow.direction) * 143.7f * cow.getScale()
                            }
                            runFinalScript(IdleActivity.EndScript())
                        }
                    }
                }
            }
        }
    }

    private fun findInteraction(): Interaction? {
        val id = getVillage().contextHolder.reservations.findFor(cow.name)
        // A reservation made under the actor's name becomes a Visit interaction for that
        // reservation id.
        return if (id != null) CowInteraction.Visit(cow, id) else null
    }

    override fun checkActivity(activityId: String): ActivityResult {
        // A busy cow rejects every activity; ids other than milking pass.
        if (cow.isBusy()) {
            return ActivityResult.REJECT
        }
        return when {
            activityId == "activity_milking" -> {
                val milkAnimal = InteractionGrandmaCowMilk(getVillage().grandma, cow)
                val cowChore = milkAnimal as InteractionGrandmaCowMilk
                // In phase 1 the cow snaps straight to its stall and begins the cow side of the
                // grandma milking interaction, with no walking.
                if (hasActionFlag(1)) {
                    cow.worldX = cow.getStallX()
                    cow.direction = 2
                    resetQueue()
                    val activity = InteractionScript(cowChore.CowSide())
                    activity.setActivityId(activityId)
                    activity.setPhase(1)
                    runScriptNow(activity)

                    return ActivityResult.ACCEPT
                }
                cow.activity = activityId
                resetQueue()
                // resetQueue must leave the queue empty, otherwise check throws
                // IllegalStateException.
                check(processor.isQueueEmpty)
                if (!cow.isPresent()) {
                    cow.enter()
                    cow.setWorldPositionXZ(Vector2(cow.getStallX(), getSpots().getYardSpot().getZ()))
                } else {
                    val dx = cow.worldX - cow.getStallX()
                    // Walks only when the cow is more than 5 units from the stall. When the cow
                    // faces the stall it goes straight there; for example, worldX 120, stall 100
                    // and a left-facing sign of -1 give 20 * -1 < 0. Otherwise it goes to the
                    // clamped goal x.
                    if (Math.abs(dx) > 5f) {
                        if (dx * Direction.sign(cow.direction) < 0) {
                            runFinalScript(GoToAction(cow.getStallX()))
                        } else {
                            runFinalScript(GoToAction(cow.clampWorldX(cow.getStallX())))
                        }
                    }
                }
                whenDone {
                    // Throws if the cow has not ended in the backyard; otherwise it snaps to the
                    // stall and starts the cow side of the milking interaction.
                    check(cow.getLocation() == VillageMap.Location.BACKYARD) { "Cow is not at backyard" }
                    cow.worldX = cow.getStallX()
                    cow.direction = 2
                    val activity = InteractionScript(cowChore.CowSide())
                    activity.setActivityId(activityId)
                    runScriptNow(activity)
                }
                ActivityResult.ACCEPT
            }

            else -> ActivityResult.PASS
        }
    }

    companion object {
        private val mooIdles = arrayOf("idle/moo_1", "idle/moo_2_big")
    }
}
