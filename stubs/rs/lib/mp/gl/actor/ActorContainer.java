/*
 * Stand-in for the engine's container of actors (an arena's root).
 */
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.Container;

public class ActorContainer extends Container {
}
