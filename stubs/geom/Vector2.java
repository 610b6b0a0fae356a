/*
 * Plain 2D vector math (stands for geom.Vector2, math.Vector2 and app.geom.Vector2). The
 * coordinates live in one float array, read under the names the callers use (data, coords,
 * values, toArray). Arithmetic returns new vectors and leaves this one as it is.
 */
package geom;

public class Vector2 {
    public final float[] data;

    public Vector2() {
        this(0f, 0f);
    }

    public Vector2(float value) {
        this(value, value);
    }

    public Vector2(Vector2 v) {
        this(v.data[0], v.data[1]);
    }

    public Vector2(float x, float y) {
        data = new float[] {x, y};
    }

    public float[] getData() {
        return data;
    }

    public float[] getCoords() {
        return data;
    }

    public float[] getValues() {
        return data;
    }

    public float[] values() {
        return data;
    }

    public float[] toArray() {
        return data;
    }

    public float[] toFloatArray() {
        return data.clone();
    }

    public float getX() {
        return data[0];
    }

    public void setX(float value) {
        data[0] = value;
    }

    public float getY() {
        return data[1];
    }

    public void setY(float value) {
        data[1] = value;
    }

    public Vector2 copy() {
        return new Vector2(data[0], data[1]);
    }

    public Vector2 plus(Vector2 v) {
        return new Vector2(data[0] + v.data[0], data[1] + v.data[1]);
    }

    public Vector2 add(Vector2 v) {
        return plus(v);
    }

    public Vector2 minus(Vector2 v) {
        return new Vector2(data[0] - v.data[0], data[1] - v.data[1]);
    }

    public Vector2 sub(Vector2 v) {
        return minus(v);
    }

    public Vector2 times(float f) {
        return new Vector2(data[0] * f, data[1] * f);
    }

    public Vector2 mul(float f) {
        return times(f);
    }

    public Vector2 multiply(float f) {
        return times(f);
    }

    public Vector2 div(float f) {
        return new Vector2(data[0] / f, data[1] / f);
    }

    /** Component-wise product. */
    public Vector2 scaleBy(Vector2 v) {
        return new Vector2(data[0] * v.data[0], data[1] * v.data[1]);
    }

    public float length() {
        return (float) Math.hypot(data[0], data[1]);
    }

    /** Unit vector of the same direction; the zero vector stays zero. */
    public Vector2 normalize() {
        float length = length();
        return length == 0f ? copy() : div(length);
    }

    /** Rotated counter-clockwise by `degrees`. */
    public Vector2 rotate(float degrees) {
        double a = Math.toRadians(degrees);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        return new Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector2 && ((Vector2) o).data[0] == data[0] && ((Vector2) o).data[1] == data[1];
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(data[0]) + Float.hashCode(data[1]);
    }

    @Override
    public String toString() {
        return "Vector2(" + data[0] + ", " + data[1] + ")";
    }
}
