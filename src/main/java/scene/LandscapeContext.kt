/*
 * What a window's landscapes share: the stage renderer, the window's location, the sound manager,
 * the UI atlas and the egg-hunt model; the navigation button's state; the live options; the index
 * of landscapes in the build; and whether the last user-launched load succeeded.
 */
package scene

import app.window2.WindowModel
import o9.LandscapeLoaderFactory
import rs.lib.mp.pixi.UiAtlasTask
import sound.SoundManager
import yo.lib.gl.GlRenderer
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

class LandscapeContext(val renderer: GlRenderer?, val location: WindowModel.Location, val soundManager: SoundManager) {
    val navButton = NavButton()
    val liveOptions = LiveOptions()
    var locationAllowed = true
    val landscapeIndex = LandscapeIndex()
    var loadSucceeded = false
    var uiAtlasTask: UiAtlasTask? = null
        private set
    private var eggHuntModel: EggHuntModel? = null

    fun setUiAtlas(task: UiAtlasTask) {
        uiAtlasTask = task
    }

    fun setEggHuntModel(model: EggHuntModel) {
        eggHuntModel = model
    }

    fun getEggHuntModel(): EggHuntModel = checkNotNull(eggHuntModel)

    class NavButton {
        var isEnabled = false
    }

    /** Live-view options, as flags by number; all on until turned off. */
    class LiveOptions {
        val options = Flags()
    }

    class Flags {
        private val off = HashSet<Int>()

        fun isEnabled(flag: Int): Boolean = flag !in off

        fun setEnabled(flag: Int, enabled: Boolean) {
            if (enabled) off.remove(flag) else off.add(flag)
        }
    }

    /** The landscapes whose openers are in the build. */
    class LandscapeIndex {
        fun findLandscape(id: String): String? = id.takeIf { it in LandscapeLoaderFactory.openers }
    }
}
