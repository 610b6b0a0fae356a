/*
 * The village as a village animal's script sees it: the arena it runs in and the village's map
 * (its location, spots and floor), the season, the weather and daylight.
 */
package app.pig

import app.launcher.Launcher
import app.level.VillageArena
import arena.script.ScriptArenaActor
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.weather.WeatherRecord

fun ScriptArenaActor.getVillage(): VillageArena = arena as VillageArena

val ScriptArenaActor.location: Launcher
    get() = getVillage().contextHolder

fun ScriptArenaActor.getSpots(): Launcher = location

fun ScriptArenaActor.getSeasonId(): String = gameContext.context.getModel().getSeasonId()

fun ScriptArenaActor.getEnvironment(): Environment = Environment(gameContext.context)

/** The weather and daylight the village's animals go by. */
class Environment(private val context: LandscapeContext) {
    class Precipitation(private val record: WeatherRecord?) {
        fun isActive(): Boolean = record != null && (record.isRain() || record.isSnow())
    }

    class Weather(record: WeatherRecord?) {
        val precipitation = Precipitation(record)
    }

    val weather: Weather
        get() = Weather(context.weather)

    fun isDaytime(): Boolean = context.getModel().getSun().position.elevation > 0.0
}
