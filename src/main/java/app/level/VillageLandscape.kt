/*
 * The village landscape: it creates its VillageArena and attaches it, which brings the village to
 * life. The window's landscape loader opens it for the village's landscape id, and the debug panel
 * drives it: it offers the dispatcher's activity ids and passes the chosen one to the arena.
 */
package app.level

import arena.script.Landscape
import debug.DebugPanel
import appcontext.ResourceLoader
import landscape.NavGraph
import navigation.Navigation
import o9.LandscapeView2
import yo.lib.gl.GlRenderer
import yo.lib.mp.gl.landscape.context.LandscapeContext

class VillageLandscape(context: LandscapeContext, renderer: GlRenderer) : Landscape(context), DebugPanel.Target {
    val arena = VillageArena()

    init {
        this.renderer = renderer
        arena.attach(this)
    }

    override val activityIds: List<String>
        get() = ACTIVITY_IDS

    override fun dispatchAction(id: String) {
        arena.dispatchAction(id)
    }

    companion object {
        /** The ids ActivityDispatcher.runActivity knows; "group/id" where the group picks the actor. */
        val ACTIVITY_IDS = listOf(
            "grandpa/ski", "grandma/ski", "grandpa/cup", "grandma/cup", "grandpa/bike", "grandpa/human_skin",
            "grandma/human_skin", "grandpa/butterfly", "cat/butterfly", "grandpa/figure_skate",
            "grandma/figure_skate", "grandpa/football", "pig/football",
            "1", "2", "axe", "sled", "dog", "moroz", "rocket", "mona", "pigeon", "tree", "firefly", "cart", "clew",
            "crow", "fish", "test_grandma", "test_dog", "ufo_alien", "stork", "baba_yaga", "dog_under_snow",
            "grandpa_swim", "horse_run", "scythe", "test_pig", "test_cat", "duck", "bench", "kite", "coffee_cup",
            "test_cow", "balalayka", "pig_bath", "yoga", "snowman", "horse", "snowball", "pair_figure_skate",
            "sparrow", "watering_can", "milk", "pullups", "cat", "turns", "bone", "cat_boots", "cat_fight",
            "photo", "mushroom", "mermaid", "cat_under_snow", "grandma_yoga", "sugar", "sled_ride", "stork_baby",
            "cow", "santa", "snow_angels", "witch", "ufo_flight", "cow_figure_skate", "patty_cake",
            "grandma_swim", "artist", "pig_ski", "grandma_cat_play", "kennel", "test_horse", "sausage",
            "pig_puddle", "dog_play", "bucket", "cat_roof", "dragon", "gorynych", "cow_herd", "ufo_cat",
            "ufo_cow", "ufo_dog", "mouse", "bug", "dragonfly", "grandma", "grandpa", "bunny_easter",
            "ufo_grandpa", "tamburin", "guitar", "swings", "tractor", "sunbathe", "test_grandpa", "book",
            "spade", "workout", "pig_chase",
        )

        /**
         * The window's landscape loader opens the village with this: the village, drawn by the
         * window's renderer, becomes the content.
         */
        fun open(windowContext: scene.LandscapeContext, view: LandscapeView2) {
            val context = LandscapeContext(NavGraph(Navigation(), 0), ResourceLoader(view.info.id))
            view.content = VillageLandscape(context, checkNotNull(windowContext.renderer))
        }
    }
}
