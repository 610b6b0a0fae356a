/*
 * Base for grandpa scenes: it enables auto update, reads the level config from the arena's context
 * on every access, and offers a camera setup centred on that config's Z.
 */
package grandpa

import app.action.MoveAction
import app.map.LevelConfig
import geom.Vector2
import app.level.LevelBase

abstract class GrandpaBaseLevel(
    id: String
) : LevelBase(id) {

    val levelConfig: LevelConfig
        get() {
            val arena = arena
            val context = arena.contextHolder
            return context.levelConfig
        }

    init {
        setAutoUpdate(true)
    }

    protected fun setupCamera() {
        setWorldPosition(Vector2(0f, levelConfig.centerZ()))

        val first = MoveAction(200f)
        postCommand(first)

        val second = MoveAction(-200f)
        second.isRelative = true
        second.isInstant = true
        postCommand(second)
    }
}
