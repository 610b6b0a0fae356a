/*
 * A goal for the cat at one kind of spot (tree, bench, backyard...): where on the spot it sits
 * (x range, y offset, span, slots, height, distance, offset), how it faces (direction, flipped or
 * mirrored), its priority among the cat's goals, whether it blocks the spot, holds the last frame
 * or loops. It is available while its condition is met, reachable by a cat on the same kind of
 * spot, and its script is the activity the subclass creates (ScriptTarget's factory hook).
 */
package walk

import animal.Animal
import arena.script.ArenaActor
import arena.script.ScriptTarget
import geom.Vector2
import level.LevelModel
import spot.Spot

open class CatTarget(private val kind: Spot.SpotKind) : ScriptTarget() {
    var range = 0
    var spanRange: Array<Float> = arrayOf(0f, 0f)
    var slots: Array<Slot> = emptyArray()
    var isFlipX = false
    var isMirrored = false
    var isHalfway = false
    private var size = 0f
    private var height = Float.NaN
    private var holdLast = false
    private var blocking = false

    fun kind(): Spot.SpotKind = kind


    fun setSize(value: Float) {
        size = value
    }

    fun setHeight(value: Float) {
        height = value
    }

    fun setHoldLast(value: Boolean) {
        holdLast = value
    }

    fun setBlocking(value: Boolean) {
        blocking = value
    }

    open fun isConditionMet(): Boolean = true

    override fun isAvailable(): Boolean = isConditionMet()

    /** The cat can walk there when it is on the same kind of spot. */
    fun canReach(actor: ArenaActor): Boolean = (actor as? Animal)?.levelId == kind

    /** The point [actor] walks to at the spot: its own x kept within the spot's level, at the level's depth. */
    fun findTarget(actor: ArenaActor): Vector2 {
        val level = LevelModel.level(kind)
        return Vector2(actor.worldX.coerceIn(level.minX, level.maxX), level.z)
    }
}
