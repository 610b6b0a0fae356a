/*
 * Base of a multi-pass scene (a level): each time its queue runs dry onIdle is asked for the next
 * pass, and iterationCount tells which pass that is (1 for the first); when none comes, the level
 * ends. layer and speed are the
 * level's draw layer and pace as its subclass sets them. A subclass that replaces onFinish ends
 * it with afterFinish, which runs the base end.
 */
package app.level

import arena.script.Arena
import village.human.SceneBase

abstract class LevelBase(id: String) : SceneBase(id) {
    var iterationCount = 0
        private set

    var layer = 0
        private set

    private var speed = 1f

    override fun getSpeed(): Float = speed

    val contextI: Arena
        get() = arena

    fun setLayer(value: Int) {
        layer = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    override fun onStarting() {
        iterationCount = 0
        super.onStarting()
    }

    override fun think() {
        if (aiFunc == null) iterationCount++
        super.think()
        // A pass that queued nothing more (onIdle has no next pass) ends the level.
        if (aiFunc == null && running && subScript == null && processor.getQueue().isEmpty() && !processor.isBusy()) finish()
    }

    protected fun afterFinish() {
        super.onFinish()
    }
}
