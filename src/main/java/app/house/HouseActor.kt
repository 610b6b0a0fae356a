/*
 * The village house: a fixed piece of the scene at the given distance from the camera, placed by
 * the arena, with the door the humans come out of and go in by. It is ready once it is on stage.
 */
package app.house

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container

class HouseActor(val distance: Float) : Actor(Container()) {
    val door = HouseDoor()

    init {
        name = "house"
    }

    fun isReady(): Boolean = isOnStage()
}
