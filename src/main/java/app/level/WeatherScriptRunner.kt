/*
 * Runs the village's weather spell: a cold-weather script while the weather is frozen, a
 * hot-weather script while it is hot, none otherwise. The current script is brought up to date
 * whenever it is asked for: an ended spell is dropped and the one the weather calls for started
 * (on the arena's ticker). Villagers read it to lean to the pastimes of the weather.
 */
package app.level

import app.script.Script
import scripts.ColdWeatherScript
import scripts.HotWeatherScript

class WeatherScriptRunner(private val arena: VillageArena) {
    private var script: Script? = null

    val currentScript: Script?
        get() {
            update()
            return script
        }

    private fun update() {
        if (script?.isRunning == true || !arena.isAttached) return
        val context = arena.landscape.context
        val next = when {
            ColdWeatherScript.holds(context) -> ColdWeatherScript(context)
            HotWeatherScript.holds(context) -> HotWeatherScript(context)
            else -> null
        }
        script = next
        next?.setTicker(arena.ticker)
        next?.start()
    }
}
