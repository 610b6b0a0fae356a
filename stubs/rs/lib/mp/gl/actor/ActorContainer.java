/*
 * Stand-in for the engine's container of actors (an arena's root), a landscape nest (a developer
 * build's check stops the landscape through it).
 */
package rs.lib.mp.gl.actor;

import yo.lib.mp.gl.landscape.core.LandscapeNest;

public class ActorContainer extends LandscapeNest {
}
