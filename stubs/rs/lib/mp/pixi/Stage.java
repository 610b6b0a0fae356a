/*
 * Stand-in for the engine's stage: the root of a display tree, with the UI manager that holds
 * the screen's dpi scale, the display's density, its renderer, background colour, task queue, UI atlas and the task
 * group of its own resources.
 */
package rs.lib.mp.pixi;

import j6.TaskQueue;
import yo.lib.gl.GlRenderer;
import rs.core.task.CompositeTask;

public class Stage extends DisplayObjectContainer {
    public static class UiManager {
        private float dpiScale = 1f;

        public float getDpiScale() {
            return dpiScale;
        }

        public void setDpiScale(float value) {
            dpiScale = value;
        }
    }

    /** The display the stage is shown on: its density (pixels per dp). */
    public static class DisplayInfo {
        private float density = 1f;

        public float density() {
            return density;
        }

        public void setDensity(float value) {
            density = value;
        }
    }

    /** The stage's own resources, loaded by their task group. */
    public static class Resources {
        private final CompositeTask taskGroup = new CompositeTask();

        public CompositeTask taskGroup() {
            return taskGroup;
        }
    }

    private final UiManager uiManager = new UiManager();
    private final Resources resources = new Resources();
    private final DisplayInfo displayInfo = new DisplayInfo();
    private final TaskQueue taskQueue = new TaskQueue();
    private GlRenderer renderer;
    private int color;
    private TextureAtlas texturesFromUiAtlas;

    public Stage() {
    }

    public Stage(GlRenderer renderer) {
        this.renderer = renderer;
    }

    public GlRenderer getRenderer() {
        return renderer;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public Resources resources() {
        return resources;
    }

    public TextureAtlas getTexturesFromUiAtlas() {
        return texturesFromUiAtlas;
    }

    public void setTexturesFromUiAtlas(TextureAtlas value) {
        texturesFromUiAtlas = value;
    }

    public DisplayInfo displayInfo() {
        return displayInfo;
    }

    public UiManager getUiManager() {
        return uiManager;
    }
}
