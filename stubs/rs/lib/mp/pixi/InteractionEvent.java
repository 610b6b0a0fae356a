/*
 * Stand-in for the engine's tap event on a display object: the object tapped.
 */
package rs.lib.mp.pixi;

public class InteractionEvent {
    private final DisplayObject target;

    public InteractionEvent(DisplayObject target) {
        this.target = target;
    }

    public DisplayObject getTarget() {
        return target;
    }
}
