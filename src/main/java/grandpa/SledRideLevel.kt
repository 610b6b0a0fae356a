/*
 * Runs a sled ride for grandpa while grandma follows her own script, and starts a new ride on each
 * onIdle call until the level ends. onStart queues grandma's preparation as a callback and starts
 * SledRideScript on her. If a ride script is cancelled while this level is not, the level requests
 * the next step. If grandma's script ends through cancellation, finishRide marks the ride done and
 * cancels the level, so onFinish does not send grandma back to wandering.
 */
package grandpa

import geom.Direction
import app.grandma.GrandmaActor
import app.grandma.GrandmaScript
import app.grandma.GrandmaWanderScript
import app.level.LevelBase
import app.level.VillageArena
import app.map.VillageLevel
import arena.script.Level
import arena.script.ScriptArenaActor
import kotlin.random.Random

class SledRideLevel : LevelBase("ScriptGrandpaGrandmaSledSequence") {

    private var rideFinished = false
    /**
     * Holds Level.Place.unset() until setLevelId is called; onIdle casts any other value to
     * VillageLevel.Id.
     */
    private var levelId: Level.Place = Level.Place.unset()

    fun setLevelId(value: Level.Place) {
        levelId = value
    }
    private val vArena: VillageArena get() = contextI as VillageArena

    init {
        setLayer(4)
        setSpeed(0.4f)
    }

    override fun onStart() {
        addCallback {
            getGrandmaActor().prepareForScript()
        }
        getGrandmaActor().runScript(SledRideScript())
    }

    override fun onIdle() {
        // The iteration counted as 1 gets no pause; every other iteration waits 2000 ms before its
        // ride.
        if (iterationCount != 1) {
            addDelay(2000L)
        }

        // An explicitly set level wins, otherwise pick one at random
        val rideVillageId = if (levelId != Level.Place.unset()) {
            levelId as VillageLevel.Id
        } else {
            // With no level set, about 30% of rides go to BACKYARD and the rest go to ROAD.
            if (Random.nextFloat() < 0.3f) VillageLevel.Id.BACKYARD else VillageLevel.Id.ROAD
        }

        val script: ScriptArenaActor = GrandpaSledRide(rideVillageId, Direction.of(vArena.grandpa.direction))
        script.actionMask = actionMask
        addScript(script) { t ->
            if (t.cancelled && !cancelled) {
                requestNext()
            }
        }
    }

    override fun onFinish() {
        // Runs only when grandma's script did not end the ride. Grandma is reset and given a
        // freshly started wander sequence.
        if (!rideFinished) {
            getGrandmaActor().resetAfterScript()
            val grandma = getGrandmaActor()
            val wanderScript: SequenceLevel = GrandmaWanderScript()
            wanderScript.startSequence()
            grandma.runScript(wanderScript)
        }
        afterFinish()
    }

    inner class SledRideScript : GrandmaScript("sledRide-grandma") {
        override fun onFinish() {
            if (cancelled) {
                finishRide()
            }
        }
    }

    private fun finishRide() {
        rideFinished = true
        cancel()
    }

    fun getGrandmaActor(): GrandmaActor {
        return vArena.grandma
    }
}
