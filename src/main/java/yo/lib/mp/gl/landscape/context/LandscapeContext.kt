/*
 * What a landscape's actors read of their surroundings: the walking graph, the app services and
 * resource loader, and the sun of the landscape's model. A window's landscapes also share through
 * it the stage renderer, the window's location, the sound manager, the UI atlas and the egg-hunt
 * model; the navigation button's state; the live options; the index of landscapes in the build;
 * and whether the last user-launched load succeeded.
 */
package yo.lib.mp.gl.landscape.context

import app.window2.WindowModel
import appcontext.MainContext
import appcontext.ResourceLoader
import landscape.NavGraph
import navigation.Navigation
import o9.LandscapeLoaderFactory
import rs.lib.mp.pixi.UiAtlasTask
import services.ContextService
import sound.SoundManager
import yo.lib.gl.GlRenderer
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel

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
    }

    private val model = Model()

    fun getModel(): Model = model

    /** A window's context: its landscapes' walking graphs come with their content. */
    constructor(renderer: GlRenderer?, location: WindowModel.Location, soundManager: SoundManager) :
        this(NavGraph(Navigation(), 0), ResourceLoader("landscape")) {
        this.renderer = renderer
        this.location = location
        this.soundManager = soundManager
    }

    var renderer: GlRenderer? = null
        private set
    var location: WindowModel.Location? = null
        private set
    var soundManager: SoundManager? = null
        private set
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
