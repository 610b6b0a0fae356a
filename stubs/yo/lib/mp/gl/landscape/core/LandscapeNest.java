/*
 * Stand-in for the engine's landscape nest: the container a landscape's scene is put in; setPlay
 * keeps whether what it holds plays (nothing here reads it).
 */
package yo.lib.mp.gl.landscape.core;

import rs.lib.mp.pixi.Container;

public class LandscapeNest extends Container {
    private boolean play = true;

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }
}
