/*
 * The way out of the location that ends a scene: the actor walks on to the edge of the view on
 * the side it faces. Auto-hide and auto-exit take it out of the scene there (hidden, spawn lock
 * released); a skippable way out ends at once when the next scene is asked for. One made for a
 * node (forIndex) walks to that node of the arena's navigation instead; a disabled one ends at
 * once.
 */
package location

import app.action.MoveToAction
import geom.Vector2
import arena.script.ScriptArenaActor

open class LocationInfo(private val nodeIndex: Int = -1) : ScriptArenaActor("location") {
    var isAutoHide = false
    private var enabled = true
    private var skippable = false
    private var autoExit = false

    fun setSkippable(value: Boolean) {
        skippable = value
    }

    fun setAutoExit(value: Boolean) {
        autoExit = value
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    override fun onStart() {
        super.onStart()
        val a = arenaActor
        if (!enabled) {
            finish()
            return
        }
        val destination = if (nodeIndex >= 0) a.nav.getNode(nodeIndex).position else Vector2(a.getOffscreenX(a.direction), a.worldZ)
        addCommand(MoveToAction(destination))
    }

    override fun requestNext() {
        super.requestNext()
        if (skippable) finish()
    }

    override fun onFinish() {
        super.onFinish()
        if (cancelled || !(isAutoHide || autoExit)) return
        arenaActor.isVisible = false
        arenaActor.spawnLocked = false
    }

    companion object {
        fun forIndex(nodeIndex: Int): LocationInfo = LocationInfo(nodeIndex)
    }
}
