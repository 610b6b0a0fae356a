/*
 * Stand-in for the engine's handle on a playing sound, released when no longer needed.
 */
package sound;

public class SoundHandle extends Sound {
    public SoundHandle(String path) {
        super(path);
    }

    public void release() {
        dispose();
    }
}
