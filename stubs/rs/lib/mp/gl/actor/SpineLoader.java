/*
 * Stand-in for the engine's Spine loader: loads every Spine object in a display tree. No skeleton
 * or atlas file is read; an object that names a skeleton counts as loaded.
 */
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.spine.SpineObject;

public final class SpineLoader {
    private SpineLoader() {
    }

    public static void load(DisplayObject root) {
        if (root instanceof SpineObject) {
            ((SpineObject) root).load();
        }
        if (root instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) root).getChildren()) {
                load(child);
            }
        }
    }
}
