/*
 * The village landscape: on init it creates its VillageArena, attaches it and loads its actors,
 * which brings the village to life; the window's frames tick the arena, its play state pauses the
 * arena and makes it appear and disappear, and disposing it detaches and disposes the arena. The
 * window's landscape loader opens it for the village's landscape id, and the debug panel drives it:
 * it offers the dispatcher's activity ids and passes the chosen one to the arena. Its manifest
 * lists the surprises it offers, a few of those ids, which play the same way.
 */
package app.level

import debug.DebugPanel
import geom.Vector2
import landscape.LandscapeView2
import o9.LandscapeLoaderFactory
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class VillageLandscape : LandscapeView2("village"), DebugPanel.Target {
    val arena = VillageArena()

    override fun doInit() {
        arena.attach(this)
        arena.createLoadTask().start()
    }

    override fun tick(delta: Long) = arena.tick(delta)

    override fun onPlayChanged(value: Boolean) {
        arena.setPaused(!value)
        if (value) arena.appear() else arena.disappear()
    }

    override fun doDispose() {
        arena.detach()
        arena.dispose()
    }

    override val activityIds: List<String>
        get() = ACTIVITY_IDS

    override fun dispatchAction(id: String) {
        arena.dispatchAction(id)
    }

    private val appleTree by lazy { AppleTree(arena) }

    fun appleTree(): AppleTree = appleTree

    /** Items put down on the ground by the actors (a mower left on the lawn), by name. */
    private val items = LinkedHashMap<String, LandscapeItem>()

    class LandscapeItem(val name: String, val offset: Vector2, val rotation: Float)

    fun addItem(kind: Int, layer: Int, name: String, texture: Any?, x: Float, y: Float, offset: Vector2, pivot: Vector2, scale: Float, rotation: Float) {
        items[name] = LandscapeItem(name, Vector2(offset), rotation)
    }

    fun removeItem(name: String) {
        items.remove(name)
    }

    fun hasMower(): Boolean = items.containsKey("mower")

    /** The village's saved options (timestamps of what the actors did). */
    fun options(): LandscapeInfo =
        LandscapeInfoCollection.getOrNull(getName()) ?: LandscapeInfo(getName()).also { LandscapeInfoCollection.put(it) }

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
            "ufo_grandpa", "tamburin", "guitar", "grandpa/swings", "cat/swings", "tractor", "sunbathe", "test_grandpa", "book",
            "spade", "workout", "pig_chase",
        )

        /** The surprises the village's manifest offers: activity ids with their labels. */
        val SURPRISES = listOf(
            "ufo_flight" to "UFO", "dragon" to "Dragon", "witch" to "Witch", "santa" to "Santa Claus",
            "stork" to "Stork", "rocket" to "Rocket", "horse_run" to "Horse run",
        )

        /**
         * The window's landscape loader opens the village with this: the village is built in the
         * window's context (its weather, time, sound and renderer) and becomes the content; its
         * info gets the village's manifest.
         */
        fun open(windowContext: LandscapeContext, view: o9.LandscapeView2) {
            view.info.setManifest(LandscapeManifest().apply {
                name = "Village"
                surpriseMenuUi = LandscapeManifest.SurpriseMenu(SURPRISES.map { LandscapeManifest.SurpriseItem(it.first, it.second, null) })
            })
            LandscapeLoaderFactory.open(VillageLandscape(), windowContext, view)
        }
    }
}
