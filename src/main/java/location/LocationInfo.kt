/*
 * The way out of the location that ends a scene: the actor walks on to the edge of the view on
 * the side it faces. Auto-hide and auto-exit take it out of the scene there (hidden, spawn lock
 * released); a skippable way out ends at once when the next scene is asked for.
 */
package location

import app.action.MoveToAction
import arena.script.ArenaActor
import geom.Vector2
import landscape.ActorScript

open class LocationInfo : ActorScript("location") {
    var isAutoHide = false
    private var skippable = false
    private var autoExit = false

    fun setSkippable(value: Boolean) {
        skippable = value
    }

    fun setAutoExit(value: Boolean) {
        autoExit = value
    }

    private val arenaActor: ArenaActor
        get() = actor as ArenaActor

    override fun onStart() {
        val a = arenaActor
        addCommand(MoveToAction(Vector2(a.getOffscreenX(a.direction), a.worldZ)))
    }

    override fun requestNext() {
        super.requestNext()
        if (skippable) finish()
    }

    override fun onFinish() {
        if (cancelled || !(isAutoHide || autoExit)) return
        arenaActor.isVisible = false
        arenaActor.spawnLocked = false
    }
}
