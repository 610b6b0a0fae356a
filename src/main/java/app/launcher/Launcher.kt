/*
 * Holds what an arena's actors are launched into: the arena's navigation points, the level's
 * extent they span and, once the arena is attached, its landscape.
 */
package app.launcher

import app.map.LevelConfig
import arena.script.Landscape
import navigation.Navigation
import yo.lib.mp.gl.landscape.context.LandscapeContext

class Launcher(val navigation: Navigation) {
    var landscape: Landscape? = null
        private set

    val levelConfig = LevelConfig(navigation)

    fun getContext(): LandscapeContext = checkNotNull(landscape).context

    fun attach(landscape: Landscape) {
        this.landscape = landscape
    }
}
