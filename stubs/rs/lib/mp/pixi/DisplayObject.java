/*
 * Stand-in for the engine's display-tree node: keeps its name, parent, position, scale,
 * rotation, visibility, alpha and hit settings, and finds its stage through its parents. Nothing
 * is drawn.
 */
package rs.lib.mp.pixi;

import geom.Rectangle;
import geom.Vector2;

public class DisplayObject {
    private String name;
    DisplayObjectContainer parent;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float[] colorTransform;
    private boolean visible = true;
    private float alpha = 1f;
    private boolean interactive;
    private Rectangle hitRect;
    private boolean disposed;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public DisplayObjectContainer getParent() {
        return parent;
    }

    public void setParent(DisplayObjectContainer value) {
        parent = value;
    }

    public DisplayObjectContainer requireParent() {
        if (parent == null) {
            throw new IllegalStateException("no parent: " + name);
        }
        return parent;
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getScale() {
        return scaleX;
    }

    public void setScale(float value) {
        scaleX = value;
        scaleY = value;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    /** The colour transform the object is drawn with (a 4x5 matrix); kept, not drawn. */
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = color.ColorTransformsKt.createColorTransform();
        return colorTransform;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        rotation = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    /** Drawn width; a plain node has none. */
    public float getWidth() {
        return 0f;
    }

    public float getHeight() {
        return 0f;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle value) {
        hitRect = value;
    }

    public Stage getStage() {
        DisplayObject node = this;
        while (node != null && !(node instanceof Stage)) {
            node = node.parent;
        }
        return (Stage) node;
    }

    public Stage requireStage() {
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("not on stage: " + name);
        }
        return stage;
    }

    /** Writes into `out` the point `global` in this node's own coordinates (translation and scale). */
    public Vector2 globalToLocal(Vector2 global, Vector2 out) {
        float px = global.getX();
        float py = global.getY();
        java.util.ArrayList<DisplayObject> chain = new java.util.ArrayList<>();
        for (DisplayObject node = this; node != null; node = node.parent) {
            chain.add(0, node);
        }
        for (DisplayObject node : chain) {
            px = (px - node.x) / node.scaleX;
            py = (py - node.y) / node.scaleY;
        }
        out.setX(px);
        out.setY(py);
        return out;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        removeFromParent();
    }
}
