/*
 * Plain 3D vector math. Coordinates live in one float array (data, values()); arithmetic returns
 * new vectors.
 */
package geom;

public class Vector3 {
    public final float[] data;

    public Vector3() {
        this(0f, 0f, 0f);
    }

    public Vector3(float x, float y, float z) {
        data = new float[] {x, y, z};
    }

    public float[] getData() {
        return data;
    }

    public float[] values() {
        return data;
    }

    public float[] getValues() {
        return data;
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

    public float getZ() {
        return data[2];
    }

    public void setZ(float value) {
        data[2] = value;
    }

    public Vector3 copy() {
        return new Vector3(data[0], data[1], data[2]);
    }

    public Vector3 plus(Vector3 v) {
        return new Vector3(data[0] + v.data[0], data[1] + v.data[1], data[2] + v.data[2]);
    }

    public Vector3 minus(Vector3 v) {
        return new Vector3(data[0] - v.data[0], data[1] - v.data[1], data[2] - v.data[2]);
    }

    public Vector3 times(float f) {
        return new Vector3(data[0] * f, data[1] * f, data[2] * f);
    }

    public float length() {
        return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2]);
    }

    /** Unit vector of the same direction; the zero vector stays zero. */
    public Vector3 normalized() {
        float length = length();
        return length == 0f ? copy() : times(1f / length);
    }

    @Override
    public String toString() {
        return "Vector3(" + data[0] + ", " + data[1] + ", " + data[2] + ")";
    }
}
