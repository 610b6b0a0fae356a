/*
 * Stand-in for the engine's crumb (page dot) sprite.
 */
package rs.lib.mp.pixi;

public class CrumbSprite extends Sprite {
    public CrumbSprite(SubTexture texture) {
        super(texture);
    }
}
