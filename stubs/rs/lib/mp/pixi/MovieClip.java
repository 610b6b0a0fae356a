/*
 * Stand-in for the engine's frame-by-frame clip: a sprite that plays or stands still.
 */
package rs.lib.mp.pixi;

public class MovieClip extends Sprite {
    private boolean playing;

    public MovieClip(SubTexture texture) {
        super(texture);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean value) {
        playing = value;
    }

    public void stop() {
        playing = false;
    }
}
