/*
 * Stand-in for a region of a texture atlas: only its size; no pixels are held.
 */
package rs.lib.mp.pixi;

public class SubTexture {
    private final float width;
    private final float height;

    public SubTexture(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean isValid() {
        return true;
    }
}
