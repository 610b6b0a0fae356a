/*
 * Stand-in for the engine's textured convex polygon: keeps its colour (0xRRGGBB), points, texture
 * coordinates and texture; nothing is drawn.
 */
package rs.lib.mp.pixi;

import geom.Vector2;

public class Convex extends DisplayObject {
    private int color = 0xffffff;
    private Vector2[] points = new Vector2[0];
    private Vector2[] uvs = new Vector2[0];
    private SubTexture texture;

    public void setColor(int value) {
        color = value;
    }

    public Vector2[] getPoints() {
        return points;
    }

    public void setPoints(Vector2[] value) {
        points = value;
    }

    public void setUvs(Vector2[] value) {
        uvs = value;
    }

    public void setTexture(SubTexture value) {
        texture = value;
    }
}
