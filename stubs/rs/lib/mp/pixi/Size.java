/*
 * Stand-in for the engine's width-and-height pair.
 */
package rs.lib.mp.pixi;

public class Size {
    private final float width;
    private final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
