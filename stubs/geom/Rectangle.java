/*
 * Plain rectangle (x, y, width, height) with a change signal fired by assign. Getters and setters
 * are open so a view can derive its values from elsewhere.
 */
package geom;

import rs.core.event.Signal;

public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;
    private final Signal<Rectangle> onChange = new Signal<>();

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        y = value;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float value) {
        height = value;
    }

    public Signal<Rectangle> getOnChange() {
        return onChange;
    }

    /** Copies r's values into this rectangle and signals the change. */
    public Rectangle assign(Rectangle r) {
        x = r.getX();
        y = r.getY();
        width = r.getWidth();
        height = r.getHeight();
        onChange.dispatch(this);
        return this;
    }

    public Rectangle multiply(float f) {
        return new Rectangle(getX() * f, getY() * f, getWidth() * f, getHeight() * f);
    }

    public Rectangle divide(float f) {
        return new Rectangle(getX() / f, getY() / f, getWidth() / f, getHeight() / f);
    }

    @Override
    public String toString() {
        return "Rectangle(" + getX() + ", " + getY() + ", " + getWidth() + ", " + getHeight() + ")";
    }
}
