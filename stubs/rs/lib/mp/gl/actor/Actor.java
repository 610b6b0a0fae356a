/*
 * Stand-in for the engine's actor: a display container around its content, placed in world
 * coordinates (x, y, z) and facing a direction, whose change it signals.
 */
package rs.lib.mp.gl.actor;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class Actor extends DisplayObjectContainer {
    /** Listeners without a value, called in the order they were added. */
    public static final class ChangeSignal {
        private final List<Function0<Unit>> listeners = new ArrayList<>();

        public void add(Function0<Unit> listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void remove(Function0<Unit> listener) {
            listeners.remove(listener);
        }

        public void dispatch() {
            for (Function0<Unit> listener : new ArrayList<>(listeners)) {
                listener.invoke();
            }
        }
    }

    public final ChangeSignal onDirectionChange = new ChangeSignal();
    private final DisplayObject content;
    private float worldX;
    private float worldY;
    private float worldZ;
    private int direction;
    private boolean exited;

    public Actor(DisplayObject content) {
        this.content = content;
        if (content != null) {
            addChild(content);
        }
    }

    public DisplayObject getContent() {
        return content;
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
    }

    public int getDirection() {
        return direction;
    }

    /** -1 facing left, 1 facing right. */
    public float getDirectionSign() {
        return geom.Direction.INSTANCE.sign(direction);
    }

    public void setDirection(int value) {
        if (direction == value) {
            return;
        }
        direction = value;
        onDirectionChange.dispatch();
    }

    public boolean isOnStage() {
        return getStage() != null;
    }

    /** The actor has left the scene. */
    public void exited() {
        exited = true;
    }

    public boolean isExited() {
        return exited;
    }
}
