/*
 * Event of type "sound" carrying a channel and a pitch, both fixed when constructed and read back
 * through getters.
 */
package sound;

import rs.core.event.Event;

public final class SoundEvent extends Event {
    private final int channel;
    private final int pitch;

    public SoundEvent(int channel, int pitch) {
        super("sound");
        this.channel = channel;
        this.pitch = pitch;
    }

    public final int getChannel() {
        return this.channel;
    }

    public final int getPitch() {
        return this.pitch;
    }
}
