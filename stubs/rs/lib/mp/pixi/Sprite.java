/*
 * Stand-in for the engine's textured sprite: its size is its texture's size times its scale.
 */
package rs.lib.mp.pixi;

public class Sprite extends DisplayObject {
    private SubTexture texture;

    public Sprite(SubTexture texture) {
        this.texture = texture;
    }

    public SubTexture getTexture() {
        return texture;
    }

    public void setTexture(SubTexture value) {
        texture = value;
    }

    @Override
    public float getWidth() {
        return texture == null ? 0f : texture.getWidth() * getScaleX();
    }

    @Override
    public float getHeight() {
        return texture == null ? 0f : texture.getHeight() * getScaleY();
    }
}
