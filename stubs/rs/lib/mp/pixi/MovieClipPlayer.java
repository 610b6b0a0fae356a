/*
 * Stand-in for the engine's movie-clip player: keeps the looping flag and frame delay (ms) and
 * starts or stops its clip.
 */
package rs.lib.mp.pixi;

public class MovieClipPlayer {
    private final MovieClip clip;
    private boolean looping;
    private int frameDelay;
    private boolean disposed;

    public MovieClipPlayer(MovieClip clip) {
        this.clip = clip;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean value) {
        looping = value;
    }

    public int getFrameDelay() {
        return frameDelay;
    }

    public void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    public boolean isPlaying() {
        return clip.isPlaying();
    }

    public void setPlaying(boolean value) {
        clip.setPlaying(value && !disposed);
    }

    public void dispose() {
        disposed = true;
        clip.stop();
    }
}
