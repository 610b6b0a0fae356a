/*
 * Stand-in for the engine's display-tree helpers: finds a descendant by a slash-separated path of
 * child names ("a/b").
 */
package rs.lib.mp.pixi;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static DisplayObject findChild(DisplayObject root, String path) {
        DisplayObject node = root;
        for (String name : path.split("/")) {
            if (!(node instanceof DisplayObjectContainer)) {
                return null;
            }
            node = ((DisplayObjectContainer) node).getChildByNameOrNull(name);
        }
        return node;
    }
}
