/*
 * Stand-in for the engine's deferred event: an event delivered after the current dispatch.
 */
package rs.lib.mp.pixi;

import rs.core.event.Event;

public class Deferred extends Event {
    public Deferred(String type) {
        super(type);
    }
}
