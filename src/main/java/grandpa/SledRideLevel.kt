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
import spot.Spot.SpotKind
import arena.script.ScriptArenaActor
import kotlin.random.Random

class SledRideLevel : LevelBase("ScriptGrandpaGrandmaSledSequence") {

    private var rideFinished = false
    /**
     * Holds SpotKind.UNDEF until setLevelId is called; onIdle rides on any other value.
     */
    private var levelId: SpotKind = SpotKind.UNDEF

    fun setLevelId(value: SpotKind) {
        levelId = value
    }
    private val vArena: VillageArena get() = contextI as VillageArena

    init {
        setLayer(4)
        setSpeed(0.4f)
    }

    override fun onStart() {
        addCallback {
            getGrandmaActor().resetAnimation()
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
        val rideVillageId = if (levelId != SpotKind.UNDEF) {
            levelId
        } else {
            // With no level set, about 30% of rides go to BACKYARD and the rest go to ROAD.
            if (Random.nextFloat() < 0.3f) SpotKind.BACKYARD else SpotKind.ROAD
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
            getGrandmaActor().resetAnimation()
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
