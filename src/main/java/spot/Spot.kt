/*
 * The places of the village an actor can stand on: the road, the strips above and below it, the
 * bench, the backyard, the tree and the dog's kennel (D). UNDEF is no place yet. A kind's id is
 * its order here.
 */
package spot

class Spot {
    /** The height of the spot's ground above the level's, where clips played on it stand. */
    var baseHeight = 0f

    enum class SpotKind {
        ROAD,
        ABOVE_ROAD,
        BELOW_ROAD,
        BENCH,
        BACKYARD,
        TREE,
        D,
        UNDEF;

        val id: Int
            get() = ordinal
    }
}
