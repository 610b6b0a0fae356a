/*
 * Stand-in for the engine's display-tree container: keeps its children in order, sets their
 * parent, finds them by name, and passes on pointer motion through its onMotion signal.
 */
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

import rs.core.event.Signal;

public class DisplayObjectContainer extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();
    public final Signal<RsMotionEvent> onMotion = new Signal<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(Math.min(index, children.size()), child);
        child.setParent(this);
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) {
            child.setParent(null);
        }
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public DisplayObject getChildByName(String name) {
        DisplayObject child = getChildByNameOrNull(name);
        if (child == null) {
            throw new IllegalStateException("child not found: " + name);
        }
        return child;
    }

    public void disposeChildren() {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
        children.clear();
    }

    @Override
    public void dispose() {
        disposeChildren();
        super.dispose();
    }
}
