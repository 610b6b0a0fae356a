/*
 * Stand-in for the engine's Spine manager: binds the Spine runtime to a renderer.
 */
package rs.lib.mp.spine;

import yo.lib.gl.GlRenderer;

public class RsSpineManager {
    private final GlRenderer renderer;
    private boolean disposed;

    public RsSpineManager(GlRenderer renderer) {
        this.renderer = renderer;
    }

    public GlRenderer getRenderer() {
        return renderer;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
    }
}
