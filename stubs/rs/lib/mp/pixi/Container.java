/*
 * Stand-in for the engine's plain display container.
 */
package rs.lib.mp.pixi;

public class Container extends DisplayObjectContainer {
}
