/*
 * Stand-in for the engine's sound factory: a new sound handle or looping stream for a file, owned
 * by the caller.
 */
package sound;

public final class SoundFactory {
    private SoundFactory() {
    }

    public static SoundHandle create(SoundManager manager, String path) {
        return new SoundHandle(path);
    }

    public static soundengine.SoundStream createLoop(SoundManager manager, String path) {
        return soundengine.SoundPool.createStream(manager, path);
    }
}
