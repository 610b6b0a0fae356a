/*
 * Plain RGBA colour of one point (components 0..1); also called math.Color.
 */
package geom;

public class ColorPoint {
    private final float r;
    private final float g;
    private final float b;
    private final float a;

    public ColorPoint(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public float getR() {
        return r;
    }

    public float getG() {
        return g;
    }

    public float getB() {
        return b;
    }

    public float getA() {
        return a;
    }

    public float[] toArray() {
        return new float[] {r, g, b, a};
    }
}
