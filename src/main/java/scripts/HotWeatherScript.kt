/*
 * The village's hot spell: runs while it is hot (HOT_C degrees or more, no rain, the sun up) and
 * ends as soon as it is not.
 */
package scripts

import app.script.Script
import yo.lib.mp.gl.landscape.context.LandscapeContext

class HotWeatherScript(private val context: LandscapeContext) : Script() {
    override fun think() {
        if (!holds(context)) finish()
    }

    companion object {
        private const val HOT_C = 25f

        fun holds(context: LandscapeContext): Boolean {
            val weather = context.weather ?: return false
            return weather.temperature >= HOT_C && !weather.isRain() && !context.getModel().getSun().isDown()
        }
    }
}
