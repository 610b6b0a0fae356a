/*
 * Stand-in for the engine's debug trace line: a polyline with one colour (0xRRGGBB) and a
 * thickness, made for a renderer and a container.
 */
package rs.lib.mp.pixi;

import yo.lib.gl.GlRenderer;

public class TraceShape extends Polyline {
    private final GlRenderer renderer;
    private final DisplayObjectContainer container;
    private int color;
    private float thickness = 1f;

    public TraceShape(GlRenderer renderer, DisplayObjectContainer container) {
        this.renderer = renderer;
        this.container = container;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    public float getThickness() {
        return thickness;
    }

    public void setThickness(float value) {
        thickness = value;
    }
}
