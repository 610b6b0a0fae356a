/*
 * The village house: a fixed piece of the scene at the given distance from the camera, placed by
 * the arena.
 */
package app.house

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container

class HouseActor(val distance: Float) : Actor(Container()) {
    init {
        name = "house"
    }
}
