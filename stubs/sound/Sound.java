/*
 * Stand-in for the engine's sound: a named sound file with its playing, paused, looping, volume,
 * pan and muted state. Nothing is loaded or heard.
 */
package sound;

/**
 * Holds playback state as flags: play() clears paused and plays only if not disposed, isPlaying is
 * false while paused, and dispose() stops it.
 */
public class Sound implements resource.ResourceRef {
    private final String path;
    private boolean loaded;
    private boolean playing;
    private boolean paused;
    private boolean muted;
    private float volume = 1f;
    private float pan;
    private boolean disposed;

    public Sound(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void load() {
        loaded = true;
    }

    public void prepare() {
        load();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void play() {
        playing = !disposed;
        paused = false;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean value) {
        muted = value;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        volume = value;
    }

    public float getPan() {
        return pan;
    }

    public void setPan(float value) {
        pan = value;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        playing = false;
        disposed = true;
    }
}
