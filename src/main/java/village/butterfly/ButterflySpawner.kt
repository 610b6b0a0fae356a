/*
 * Keeps a population of firefly ButterflyTask actors in the landscape for as long as isNight
 * holds. On init, and whenever isNight switches on or the clock jumps, it cancels the existing
 * actors. It then recomputes targetCount from the hour, sun elevation and temperature curves and spawns
 * that many at random x positions. A countdown driven by the arena's tick calls spawnMissing
 * when it runs out, and every removal that was not a cancellation also tops the population up. The
 * butterflies list is shared state: entries are added in the attach callback and removed in the
 * script-end callback.
 */
package village.butterfly

import app.level.VillageArena
import app.level.VillageLandscape
import app.level.WeatherConditions
import app.script.Script
import arena.script.ArenaActor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random
import platform.Platform as AppEnv
import landscape.LandscapePart
import lib.math.Interpolator
import lib.math.InterpolatorPoint
import yo.lib.mp.gl.landscape.context.LandscapeContext.Moment
import time.TimeUtil

class ButterflySpawner : LandscapePart() {
    /**
     * Milliseconds left until the next timed top-up; 0 means the countdown is stopped.
     */
    private var nextSpawnTime = 0L
    private var wasNight = false
    /**
     * Reference point for detecting clock jumps; it is refreshed only when targetCount is
     * recomputed.
     */
    private lateinit var lastMoment: Moment
    private val butterflies = mutableListOf<ButterflyTask>()
    private val maxButterflies = 30
    /**
     * Stays at the maximum until updateTargetCount first runs.
     */
    private var targetCount = maxButterflies

    override fun doAttach() {
        // The countdown is armed only outside suppressed, test and preview runs, and only when
        // isNightSky holds.
        if (!AppEnv.suppressTimers.value && !AppEnv.isTestMode && !AppEnv.isPreviewMode && this.isNightSky) {
            resetSpawnTimer()
        }
        if (this.isNight) {
            updateTargetCount()
        }
        this.wasNight = this.isNight
        this.lastMoment = getLandscapeContext().getModel().moment.copy()
        // Removal in onExit works because bound references to the same function on the same
        // receiver compare equal.
        getVillage().onTick.add(this::tick)
        getVillage().onTick.add(this::onUpdate)
    }

    override fun doDetach() {
        getVillage().onTick.remove(this::tick)
        getVillage().onTick.remove(this::onUpdate)
    }

    private fun onUpdate(delta: Long) {
        val clock = getLandscapeContext().getModel().moment
        val now = clock.getTimeMs()
        // A jump of more than 20 minutes outside of live time counts as a clock change
        val clockChanged = abs(now - this.lastMoment.getTimeMs()) > 1200000L && (!this.lastMoment.isLive() || !clock.isLive())
        // Cancelled scripts do not trigger spawnMissing in onButterflyRemoved, so clearing here
        // does not refill the population.
        if (butterflies.isNotEmpty() && (clockChanged || !this.isNight)) {
            cancelAll()
        }
        // Fires on a switch to isNight or on a jump; a jump while isNight is false leaves
        // lastMoment at its old value.
        if (this.isNight && (clockChanged || !this.wasNight)) {
            cancelAll()
            updateTargetCount()
            lastMoment = clock.copy()
        }
        this.wasNight = this.isNight
    }

    fun getVillage(): VillageArena = (getLandscape() as VillageLandscape).arena

    private val isNightSky: Boolean
        get() = WeatherConditions.isMildSeason(getLandscapeContext())

    private val isNight: Boolean
        get() = WeatherConditions.isNightTime(getLandscapeContext())

    private fun resetSpawnTimer() {
        // Uniform over [0, 120000) ms.
        nextSpawnTime = (Random.nextFloat() * (2 * 60000)).toLong()
    }

    /**
     * f is the start x; NaN lets LandingButterfly place the actor itself.
     */
    private fun spawnButterflies(f: Float = Float.NaN) {
        if (this.isNight) {
            val d = ButterflyTask(getVillage(), ButterflyTask.Kind.FIREFLY)
            // The task is added and tracked only once attachTo delivers an actor, while the timer
            // below is reset at once either way.
            d.attachTo { onButterflySpawned(d, f, it) }
        }
        resetSpawnTimer()
    }

    private fun onButterflySpawned(d: ButterflyTask, f: Float, arenaActor: ArenaActor) {
        getVillage().container.addChild(d)
        butterflies.add(d)
        d.startScript(LandingButterfly(f), { onButterflyRemoved(d, it) })
    }

    private fun onButterflyRemoved(d: ButterflyTask, script: Script) {
        butterflies.remove(d)
        // Only natural endings respawn; removals caused by cancelAll do not.
        if (!script.cancelled){
            spawnMissing()
        }
    }

    private fun tick(delta: Long) {
        if (nextSpawnTime != 0L) {
            nextSpawnTime -= delta
            if (nextSpawnTime <= 0) {
                nextSpawnTime = 0L
                spawnMissing()
            }
        }
    }

    private fun spawnMissing() {
        if (this.isNight) {
            val need = targetCount - butterflies.size
            if (need > 0) {
                // At least two are spawned whenever any are missing, e.g. target 12 with 11 alive
                // gives need 1, so two spawns.
                for (i in 0 until max(2, need)) {
                    spawnButterflies()
                }
            }
        }
    }

    private fun cancelAll() {
        // Iterates over a snapshot, so removal callbacks that run during cancel cannot disturb the
        // loop.
        for (d in butterflies.toTypedArray()) {
            (d.getScript() as LandingButterfly).cancel()
        }
    }

    private fun updateTargetCount() {
        var factor = 0f
        val clock = getLandscapeContext().getModel().moment
        val hour = clock.getLocalHour()
        val wind = getLandscapeContext().getModel().getSun().position.elevation.toFloat()
        val windFactor = if (!wind.isNaN()) WindCurve.interpolate(wind) else 0f
        val temp = getLandscapeContext().getTemperature()
        val tempFactor = if (!temp.isNaN()) TemperatureCurve.interpolate(temp) else 0f
        // Outside this window factor stays 0, so targetCount becomes 0.
        if (TimeUtil.isHourInRange(hour, 20f, 5f)) {
            // Rounds to the nearest hour and wraps, e.g. 23.6 → 24 → 0, which gives 0.95.
            val hours = Math.rint(hour.toDouble()).toInt() % 24
            factor = HOUR_FACTORS[hours] ?: 0f
        }
        val doubleFactor = windFactor * factor * tempFactor
        // Example: sun elevation -7 → 0.5, hour 23 → 1, temperature 20 → 1, so 30 × 0.5 = 15.
        targetCount = (maxButterflies * doubleFactor).roundToInt()
        // These use a random x across the arena's range at floor depth, so they start in place
        // rather than entering from a side.
        repeat(targetCount) {
            spawnButterflies(getVillage().getXRange(getVillage().contextHolder.getFloor().getZ()).random())
        }
    }

    companion object {
        // Share of the maximum count for each night hour
        private val HOUR_FACTORS = mapOf(
            20 to 0.10f,
            21 to 0.30f,
            22 to 0.75f,
            23 to 1f,
            0 to 0.95f,
            1 to 0.65f,
            2 to 0.3f,
            3 to 0.15f,
            4 to 0.05f,
            5 to 0.02f
        )

        /**
         * Sun elevation factor (degrees): 1 at -10, 0.5 at -7, 0 at -5.
         */
        object WindCurve : Interpolator<Float>(
            arrayOf(
                InterpolatorPoint(-10.0f, 1.0f),
                InterpolatorPoint(-7.0f, 0.5f),
                InterpolatorPoint(-5.0f, 0.0f)
            )
        )

        /**
         * Temperature factor: 0 at 12 and 32, peaking at 1 at 20.
         */
        object TemperatureCurve : Interpolator<Float>(
            arrayOf(
                InterpolatorPoint(12.0f, 0.0f),
                InterpolatorPoint(15.0f, 0.5f),
                InterpolatorPoint(20.0f, 1.0f),
                InterpolatorPoint(25.0f, 0.5f),
                InterpolatorPoint(32.0f, 0.0f)
            )
        )
    }
}
