/*
 * Stand-in for the engine's polyline: keeps its points and per-point colours; nothing is drawn.
 */
package rs.lib.mp.pixi;

import geom.ColorPoint;
import geom.Vector2;

public class Polyline extends DisplayObject {
    private Vector2[] points = new Vector2[0];
    private ColorPoint[] colors = new ColorPoint[0];

    public Vector2[] getPoints() {
        return points;
    }

    public void setPoints(Vector2[] value) {
        points = value;
    }

    public ColorPoint[] getColors() {
        return colors;
    }

    public void setColors(ColorPoint[] value) {
        colors = value;
    }

    public void clear() {
        points = new Vector2[0];
        colors = new ColorPoint[0];
    }
}
