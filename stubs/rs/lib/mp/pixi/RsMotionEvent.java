/*
 * Stand-in for the engine's pointer motion event: action, position, pressed state and a consumed
 * flag that handlers set; also called PointerEvent. It counts the pointers down.
 */
package rs.lib.mp.pixi;

public class RsMotionEvent {
    public static final int DOWN = 0;
    public static final int MOVE = 1;
    public static final int UP = 2;

    private final int action;
    private final float x;
    private final float y;
    private final boolean pressed;
    private final int pointerCount;
    private boolean consumed;

    public RsMotionEvent(int action, float x, float y, boolean pressed) {
        this(action, x, y, pressed, 1);
    }

    public RsMotionEvent(int action, float x, float y, boolean pressed, int pointerCount) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.pressed = pressed;
        this.pointerCount = pointerCount;
    }

    public int pointerCount() {
        return pointerCount;
    }

    public boolean isDown() {
        return action == DOWN;
    }

    public boolean isMove() {
        return action == MOVE;
    }

    public boolean isPressed() {
        return pressed;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean getConsumed() {
        return consumed;
    }

    public void setConsumed(boolean value) {
        consumed = value;
    }
}
