/*
 * Stand-in for the engine's stage: the root of a display tree, with the UI manager that holds
 * the screen's dpi scale.
 */
package rs.lib.mp.pixi;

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

    private final UiManager uiManager = new UiManager();

    public UiManager getUiManager() {
        return uiManager;
    }
}
