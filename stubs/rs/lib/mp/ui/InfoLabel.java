/*
 * Stand-in for the engine's info label: a named text label that is shown and hides itself after a
 * timeout. Its size is measured from the text at a fixed 8 by 16 per character; nothing is drawn.
 */
package rs.lib.mp.ui;

import rs.lib.mp.pixi.DisplayObject;

public class InfoLabel extends DisplayObject {
    private String text = "";
    private boolean initialized;
    private long hideTimeout;
    private float width;
    private float height;

    public InfoLabel(String name) {
        setName(name);
        setVisible(false);
    }

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value == null ? "" : value;
    }

    public long getHideTimeout() {
        return hideTimeout;
    }

    public void setHideTimeout(long ms) {
        hideTimeout = ms;
    }

    /** Measures the label for its current text. */
    public void validate() {
        width = text.length() * 8f;
        height = 16f;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    public void show() {
        setVisible(true);
    }
}
