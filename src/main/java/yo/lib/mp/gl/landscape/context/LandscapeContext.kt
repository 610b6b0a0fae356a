/*
 * What a landscape's actors read of their surroundings: the walking graph, the app services and
 * resource loader, and the sun and season of the landscape's model.
 */
package yo.lib.mp.gl.landscape.context

import appcontext.MainContext
import appcontext.ResourceLoader
import landscape.NavGraph
import services.ContextService

class LandscapeContext(
    val navGraph: NavGraph,
    val resourceLoader: ResourceLoader,
    val contextService: ContextService = ContextService(),
    val mainContext: MainContext = MainContext(),
) {
    class SunPosition {
        /** Degrees above the horizon. */
        var elevation = 45.0
    }

    class Sun {
        val position = SunPosition()
    }

    class Model {
        private val sun = Sun()
        fun getSun(): Sun = sun

        /** "winter", "spring", "summer" or "autumn"; the landscape sets it from the location. */
        var season = "summer"
        fun getSeasonId(): String = season
    }

    private val model = Model()

    fun getModel(): Model = model
}
