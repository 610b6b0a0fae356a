/*
 * Holds what an arena's actors are launched into: the arena's navigation points, the level's
 * extent they span and, once the arena is attached, its landscape; and the village's map: its
 * spots (road, road sides, bench, backyard, tree) at their depths, each held by at most one
 * occupant, the cow's stall in the backyard, the floor (the nearest ground) and the depth of
 * ground behind it; and the actors' reservations.
 */
package app.launcher

import app.map.LevelConfig
import arena.script.Landscape
import navigation.Navigation
import spot.Spot.SpotKind
import yo.lib.mp.gl.landscape.context.LandscapeContext

class Launcher(val navigation: Navigation) {
    /** The two parts of the village an animal can be in. */
    enum class Location { ROAD, BACKYARD }

    /** A spot of the village: its kind, depth and part, and who holds it now. */
    class Spot(val place: SpotKind, private val z: Float, private val location: Location) {
        private var occupant: Any? = null

        fun getZ(): Float = z

        fun getCenterZ(): Float = z

        fun getLocation(): Location = location

        /** The spot's zone id: the part of the village it lies in. */
        fun id(): Location = location

        fun getOccupant(): Any? = occupant

        fun setOccupant(value: Any?) {
            occupant = value
        }
    }

    /** Who has reserved an actor (by its name) for a scene: the reservation's id. */
    class Reservations {
        private val byActor = HashMap<String, String>()

        fun findFor(actorName: String): String? = byActor[actorName]

        fun reserve(actorName: String, id: String) {
            byActor[actorName] = id
        }

        fun release(actorName: String) {
            byActor.remove(actorName)
        }
    }

    val reservations = Reservations()

    var landscape: Landscape? = null
        private set

    val levelConfig = LevelConfig(navigation)

    /** The spots in depth order, nearest first; the road is the root. */
    val spots = listOf(
        Spot(SpotKind.BELOW_ROAD, 600f, Location.ROAD),
        Spot(SpotKind.BENCH, 650f, Location.ROAD),
        Spot(SpotKind.ROAD, 700f, Location.ROAD),
        Spot(SpotKind.ABOVE_ROAD, 800f, Location.ROAD),
        Spot(SpotKind.BACKYARD, 1000f, Location.BACKYARD),
        Spot(SpotKind.TREE, 1100f, Location.BACKYARD),
    )

    val root: Spot = getSpot(SpotKind.ROAD)

    private val floor = Spot(SpotKind.UNDEF, 400f, Location.ROAD)

    /** Where the cow stands in its stall, in the backyard. */
    val stallX = -300f

    fun getContext(): LandscapeContext = checkNotNull(landscape).context

    fun attach(landscape: Landscape) {
        this.landscape = landscape
    }

    fun getSpot(kind: SpotKind): Spot = spots.first { it.place == kind }

    fun getRoad(): Spot = root

    fun getMainSpot(): Spot = root

    fun getRoadSpot(): Spot = root

    fun getYardSpot(): Spot = getSpot(SpotKind.BACKYARD)

    /** The nearest ground of the village. */
    fun getFloor(): Spot = floor

    /**
     * How deep the ground reaches in front of the floor: none, the floor is the nearest ground
     * (the insects fly in the band in front of it).
     */
    fun getDepth(): Float = 0f
}
