/*
 * Stand-in for the engine's landscape nest: the container a landscape's scene is put in; setPlay
 * pauses or resumes what it holds.
 */
package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.DisplayObjectContainer;

public class LandscapeNest extends DisplayObjectContainer {
    private boolean play = true;

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }
}
