/*
 * Runs a herd of five cows past the pig actor as one script. onStart claims the road when the
 * ground is ROAD, starts a HerdingCowsScript on the pig, stores a timestamp and fills a queue of
 * five spawns sorted by offset. onTick then arms and drains a timer, spawning one queued cow per
 * expiry. Each cow walks toward its offscreen X and is removed when the walk ends without being
 * cancelled, and the session finishes when the list empties. If the pig's script is cancelled,
 * this session is cancelled too, and onFinish then disposes the remaining cows.
 */
package app.village.cow

import yo.lib.mp.gl.landscape.context.LandscapeContext
import landscape.LandscapeView2
import app.level.VillageArena
import spot.Spot
import app.launcher.Launcher as VillageMap
import app.pig.HerdingCowsScript
import app.pig.PigActor
import app.script.Script
import geom.Direction
import util.Clock
import kotlin.random.Random
import rs.core.MpLogger
import rs.lib.mp.pixi.Container

class CowHerdSession(private val arena: VillageArena) : Script() {

    /**
     * Set in onStart and used in onTick to call startHerding, so onTick must not reach that call
     * before onStart has run.
     */
    private lateinit var pigScript: HerdingCowsScript
    /**
     * ROAD makes the session take and release the road's occupant and places each cow at the
     * road's centre Z plus its spawn offset. Any other surface is passed straight to each cow.
     */
    var groundType: Spot.SpotKind = Spot.SpotKind.ROAD
    private val cows = mutableListOf<Cow>()
    /**
     * Becomes each cow's direction and the mode passed to HerdingCowsScript. A value of 2 stores
     * last_go_home_date, and any other value stores last_go_graze_date.
     */
    var herdMode = 2
    var paused2 = false
    /**
     * Zero means no countdown is running. onTick then either arms the timer or, once spawnsLeft is
     * zero, does nothing.
     */
    private var spawnTimer = 0L
    private var spawnsLeft = 0
    /**
     * True while the countdown is a pause before pigScript.startHerding rather than before the
     * next cow spawns.
     */
    private var waitingForScript = false
    private var fastMode = false
    private val spawnQueue = mutableListOf<HerdSpawn>()

    override fun getName(): String = "ScriptCowHerdSession"

    /** The session goes on with its ticks until its cows are gone, not when its queue runs dry. */
    override fun think() {}

    private fun disposeCows() {
        // Iterates over an array copy and only clears the list afterwards.
        for (cow in cows.toTypedArray()) {
            cow.dispose()
        }
        cows.clear()
        herdGroup.releaseHerd()
    }

    private fun pigScriptEnded(t: Script) {
        if (t.cancelled) {
            // Checks first so that an already cancelled session is not cancelled a second time.
            if (!this@CowHerdSession.cancelled) {
                this@CowHerdSession.cancel()
            }
        }
    }

    private fun spawnCow(spawn: HerdSpawn) {
        val cow = Cow(arena)
        // The cow is added to the scene and to the cows list only after its own initialisation has
        // completed.
        cow.afterInit { addCowToScene(cow, spawn) }
    }

    private fun addCowToScene(cow: Cow, spawn: HerdSpawn) {
        container.addChild(cow)
        cow.direction = herdMode
        cow.initAppearance()
        cow.skinBody = spawn.profile.skinBody
        cow.skinBell = spawn.profile.skinBell
        val surface = groundType
        // Example: a spawn offset of -12.3 on ROAD puts the cow 12.3 below the road's centre Z.
        if (surface == Spot.SpotKind.ROAD) {
            cow.worldZ = villageMap.getRoad().getCenterZ() + spawn.offset
        } else {
            cow.setSurface(surface)
        }
        // It comes in from the edge behind it and crosses the view to the one it faces.
        cow.worldX = cow.getOffscreenX(Direction.flip(cow.direction))

        cows += cow
        val walkScript = CowWalkScript()
        if (MpLogger.rd) {
            walkScript.actionMask = 1
        }

        walkScript.setTargetX(cow.getOffscreenX(cow.direction))
        walkScript.setActive(true)
        // The callback receives the finished walk script, so the cow leaves the list only when its
        // walk ends normally.
        cow.runScript(walkScript) { onCowScriptEnded(cow, it) }
    }

    private fun onCowScriptEnded(cow: Cow, t: Script) {
        // Cancelled walks leave the cow in the list. disposeCows handles those cows when the
        // session itself is cancelled.
        if (!t.cancelled) {
            removeCow(cow)
        }
    }

    override fun onFinish() {
        if (groundType == Spot.SpotKind.ROAD) {
            villageMap.getRoad().setOccupant(null)
        }
        if (cancelled) {
            disposeCows()
        }
        // The herd has gone by: the pig's herding activity ends once its walk is done.
        if (!cancelled) pigScript.complete()
    }

    override fun onStart() {
        if (groundType == Spot.SpotKind.ROAD) {
            villageMap.getRoad().setOccupant(herdGroup)
        }
        // Started before any cow spawns, because onTick may later call startHerding on it.
        pigScript = HerdingCowsScript(herdMode)

        herdGroup.runScript(pigScript) { pigScriptEnded(it) }

        val time = engineContext.getModel().moment.getLocalDay()
        if (herdMode == 2) {
            villageData.getStorage().setTimestamp("last_go_home_date", time)
        } else {
            villageData.getStorage().setTimestamp("last_go_graze_date", time)
        }
        val chance = Random.nextFloat()
        // Roughly half of the sessions hold back the last cow until after the herding pause.
        fastMode = chance < 0.5f

        // Must not exceed the size of profiles, because the loop below indexes profiles with i
        // from 0 to spawnsLeft minus 1.
        spawnsLeft = 5
        spawnTimer = 0L

        spawnQueue.clear()
        var i = 0
        while (i < spawnsLeft) {
            // The offset lies in [-25, 25): a random value of 0.9 gives (0.9 - 0.5) * 50 = 20.
            spawnQueue += HerdSpawn((Random.nextFloat() - 0.5f) * 50f, profiles[i])
            i++
        }

        if (spawnQueue.size > 1) {
            // Largest offset first, so the queue is consumed from the highest Z offset down.
            spawnQueue.sortWith(compareByDescending { it.offset })
        }
    }

    fun removeCow(cow: Cow) {
        cows.remove(cow)
        // It has walked out of view: it leaves the scene.
        cow.dispose()
        if (cows.isEmpty() && spawnQueue.isEmpty()) {
            finish()
        }
    }

    override fun onTick(delta: Long) {
        if (spawnTimer == 0L) {
            if (spawnsLeft != 0) {
                waitingForScript = false
                // The first arming uses 1 ms, so the first cow spawns on the next tick. Later gaps
                // are 2500–5500 ms, or 9000–10000 ms for the last cow in fast mode, divided by the
                // clock's time speed. At speed 2, a draw of 4000 gives 2000.
                spawnTimer = if (spawnsLeft == 5) {
                    1L
                } else if (spawnsLeft == 1 && fastMode) {
                    (Random.nextLong(9000L, 10000L) / Clock.timeSpeed).toLong()
                } else {
                    (Random.nextLong(2500L, 5500L) / Clock.timeSpeed).toLong()
                }
                // Decremented when the timer is armed, so five armings produce five spawns.
                spawnsLeft--
                return
            }
            return
        }

        spawnTimer -= delta
        if (spawnTimer <= 0) {
            if (waitingForScript) {
                waitingForScript = false
                pigScript.startHerding()
            } else {
                spawnCow(spawnQueue.removeAt(0))
                // The threshold is the spawn count left after the cow that triggers the pause. In
                // fast mode that is after the fourth cow, so the fifth comes after the pause;
                // otherwise it is after the fifth cow. The pause only happens while the pig is out
                // of the scene.
                if (!herdGroup.isInScene() && spawnsLeft == (if (fastMode) {
                        1
                    } else {
                        0
                    })
                ) {
                    waitingForScript = true
                    // nextLong's upper bound is exclusive, so the pause is always 5000 divided by
                    // the time speed.
                    spawnTimer = (Random.nextLong(5000L, 5001L) / Clock.timeSpeed).toLong()
                    return
                }
            }
            // Resets the timer so the next tick arms the following spawn.
            spawnTimer = 0L
        }
    }

    val container: Container
        get() = arena.container

    val engineContext: LandscapeContext
        get() = villageData.context

    val villageData: LandscapeView2
        get() = arena.landscape as LandscapeView2

    val villageMap: VillageMap
        get() = arena.contextHolder

    val herdGroup: PigActor
        get() = arena.pig

    class SkinProfile(val skinBody: String, val skinBell: String)

    class HerdSpawn(val offset: Float, val profile: SkinProfile)

    companion object {
        // Indexed in order by the spawn loop, so cow i gets profile i before the queue is sorted
        // by offset.
        private val profiles =
            arrayOf(
                SkinProfile("black", "bells/blue_bell"),
                SkinProfile("brown", "bells/green_bell"),
                SkinProfile("red", "bells/red_bell"),
                SkinProfile("brown", "bells/yellow_bell"),
                SkinProfile("black", "bells/black_bell")
            )
    }
}
