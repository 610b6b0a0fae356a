/*
 * Stand-in for the engine's sound manager: hands out one sound per path and keeps the master
 * volume and whether sound plays at all. Nothing is heard.
 */
package sound;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {
    private final Map<String, Sound> sounds = new HashMap<>();
    private float volume = 1f;
    private boolean disposed;
    private boolean play = true;

    public Sound getSound(String path) {
        return sounds.computeIfAbsent(path, Sound::new);
    }

    public Sound get(String path) {
        return getSound(path);
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        play = value;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        volume = value;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        for (Sound sound : sounds.values()) {
            sound.dispose();
        }
        sounds.clear();
        disposed = true;
    }
}
