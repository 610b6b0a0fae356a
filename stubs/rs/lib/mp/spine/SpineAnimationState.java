/*
 * Stand-in for the Spine runtime's animation state: numbered tracks, each with a current entry and
 * a queue behind it. update(dt) runs each current entry's time forward (times its time scale):
 * user events fire at their frames, complete fires at the clip's end (for a loop, at each loop's
 * end), a queued entry takes over at its start time, and an empty animation clears its track once
 * its mix is over. Nothing is posed or drawn.
 */
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineAnimationState {
    public static final int START = 0;
    public static final int INTERRUPT = 1;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int DISPOSE = 4;
    public static final int EVENT = 5;

    private final SpineAnimationStateData data;
    private final List<SpineTrackEntry> tracks = new ArrayList<>();

    public SpineAnimationState(SpineAnimationStateData data) {
        this.data = data;
    }

    public SpineAnimationStateData getData() {
        return data;
    }

    /** With no skeleton file every named clip is taken to exist. */
    public boolean hasAnimation(String name) {
        return name != null && !name.isEmpty();
    }

    /** A clip of the skeleton: its name and the size of its bounds (none without a skeleton file). */
    public static final class Animation {
        public final String name;
        public final Definition definition = new Definition();

        Animation(String name) {
            this.name = name;
        }
    }

    public static final class Definition {
        /** The width and height of the clip's bounds. */
        public final float[] dimensions = new float[2];
    }

    /**
     * Any name, null included, gives an Animation whose dimensions stay at zero; the Spine
     * runtime's findAnimation gives null for a name the skeleton does not have.
     */
    public Animation findAnimation(String name) {
        return new Animation(name);
    }

    public float getAnimationDuration(String name) {
        return data.getDuration(name);
    }

    public SpineTrackEntry getCurrent(int trackIndex) {
        return trackIndex < tracks.size() ? tracks.get(trackIndex) : null;
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        // The clip starts whatever its name and lasts the length its registered events imply; the
        // Spine runtime's setAnimation throws IllegalArgumentException for a clip the skeleton
        // does not have.
        return setCurrent(trackIndex, new SpineTrackEntry(this, trackIndex, name, loop, data.getDuration(name)));
    }

    /** Plays the clip once on track 0. */
    public SpineTrackEntry playAnimation(String name) {
        return setAnimation(0, name, false);
    }

    public SpineTrackEntry addAnimation(int trackIndex, String name, boolean loop, float delay) {
        return enqueue(trackIndex, new SpineTrackEntry(this, trackIndex, name, loop, data.getDuration(name)), delay);
    }

    public SpineTrackEntry setEmptyAnimation(int trackIndex, float mixDuration) {
        SpineTrackEntry entry = setCurrent(trackIndex, newEmpty(trackIndex, mixDuration));
        return entry;
    }

    public SpineTrackEntry addEmptyAnimation(int trackIndex, float mixDuration, float delay) {
        return enqueue(trackIndex, newEmpty(trackIndex, mixDuration), delay);
    }

    public void setEmptyAnimations(float mixDuration) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i) != null) {
                setEmptyAnimation(i, mixDuration);
            }
        }
    }

    public void clearTrack(int trackIndex) {
        SpineTrackEntry current = getCurrent(trackIndex);
        if (current == null) {
            return;
        }
        tracks.set(trackIndex, null);
        disposeQueue(current.next);
        current.next = null;
        finishEntry(current, false);
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.size(); i++) {
            clearTrack(i);
        }
    }

    public void update(float delta) {
        for (int i = 0; i < tracks.size(); i++) {
            SpineTrackEntry entry = tracks.get(i);
            if (entry != null) {
                advance(i, entry, delta);
            }
        }
    }

    private SpineTrackEntry newEmpty(int trackIndex, float mixDuration) {
        SpineTrackEntry entry = new SpineTrackEntry(this, trackIndex, null, false, 0f);
        entry.setMixDuration(mixDuration);
        return entry;
    }

    private SpineTrackEntry setCurrent(int trackIndex, SpineTrackEntry entry) {
        while (tracks.size() <= trackIndex) {
            tracks.add(null);
        }
        SpineTrackEntry old = tracks.get(trackIndex);
        tracks.set(trackIndex, entry);
        entry.current = true;
        // The replaced entry gets interrupt, end and dispose here at once; in the Spine runtime it
        // stays on as the entry being mixed from, and its end and dispose wait until that mix is
        // over.
        if (old != null) {
            disposeQueue(old.next);
            old.next = null;
            finishEntry(old, true);
        }
        entry.dispatch(START, "");
        return entry;
    }

    private SpineTrackEntry enqueue(int trackIndex, SpineTrackEntry entry, float delay) {
        SpineTrackEntry last = getCurrent(trackIndex);
        if (last == null) {
            return setCurrent(trackIndex, entry);
        }
        while (last.next != null) {
            last = last.next;
        }
        // For a delay of zero or less the Spine runtime also takes the mix duration between the
        // two clips off this start time, so they overlap; here nothing is taken off, and the
        // queued entry starts only at the last entry's end.
        if (delay <= 0f) {
            float duration = last.duration;
            if (duration != 0f) {
                if (last.loop) {
                    delay += duration * (1 + (int) (last.getTrackTime() / duration));
                } else {
                    delay += Math.max(duration, last.getTrackTime());
                }
            } else {
                delay = last.getTrackTime();
            }
        }
        entry.delay = delay;
        last.next = entry;
        return entry;
    }

    private void finishEntry(SpineTrackEntry entry, boolean interrupted) {
        entry.current = false;
        if (interrupted) {
            entry.dispatch(INTERRUPT, "");
        }
        entry.dispatch(END, "");
        disposeEntry(entry);
    }

    private void disposeEntry(SpineTrackEntry entry) {
        entry.disposed = true;
        entry.dispatch(DISPOSE, "");
    }

    private void disposeQueue(SpineTrackEntry entry) {
        while (entry != null) {
            SpineTrackEntry following = entry.next;
            entry.next = null;
            disposeEntry(entry);
            entry = following;
        }
    }

    private boolean isCurrent(int trackIndex, SpineTrackEntry entry) {
        return getCurrent(trackIndex) == entry;
    }

    private void advance(int trackIndex, SpineTrackEntry entry, float delta) {
        float scale = entry.isStopped() ? 0f : entry.getTimeScale();
        float from = entry.getTrackTime();
        float to = from + delta * scale;
        SpineTrackEntry next = entry.next;
        float end = next != null ? Math.min(to, Math.max(next.delay, from)) : to;
        if (!runTimeline(trackIndex, entry, from, end)) {
            return;
        }
        if (next != null && to >= next.delay && entry.next == next) {
            float rest = scale > 0f ? (to - end) / scale : 0f;
            entry.next = null;
            tracks.set(trackIndex, next);
            next.current = true;
            finishEntry(entry, true);
            if (!isCurrent(trackIndex, next)) {
                return;
            }
            next.dispatch(START, "");
            if (isCurrent(trackIndex, next)) {
                advance(trackIndex, next, rest);
            }
        } else if (entry.getAnimationName() == null && entry.next == null
                && entry.getTrackTime() >= entry.getMixDuration() && isCurrent(trackIndex, entry)) {
            tracks.set(trackIndex, null);
            finishEntry(entry, false);
        }
    }

    /**
     * Runs the entry's time from `from` to `to`, firing its user events and completes in time
     * order. Returns false when a listener took the entry off its track.
     */
    private boolean runTimeline(int trackIndex, SpineTrackEntry entry, float from, float to) {
        float duration = entry.duration;
        boolean first = !entry.started;
        entry.started = true;
        if (duration <= 0f) {
            entry.setTrackTime(to);
            return true;
        }
        List<SpineAnimationStateData.FrameEvent> events = data.getEvents(entry.getAnimationName());
        float t = from;
        do {
            float base = entry.loop ? (float) Math.floor(Math.max(t, 0f) / duration) * duration : 0f;
            // At a loop's end the division may round down a whole loop: go on from the next one.
            if (entry.loop && base + duration <= t) base += duration;
            float segmentEnd = entry.loop ? Math.min(to, base + duration) : to;
            boolean includeStart = first || (entry.loop && t == base && to > from);
            float low = t - base;
            float high = Math.min(segmentEnd - base, duration);
            for (SpineAnimationStateData.FrameEvent event : events) {
                boolean after = includeStart ? event.time >= low : event.time > low;
                if (after && event.time <= high) {
                    entry.setTrackTime(base + event.time);
                    entry.dispatch(EVENT, event.name);
                    if (!isCurrent(trackIndex, entry)) {
                        return false;
                    }
                }
            }
            entry.setTrackTime(segmentEnd);
            boolean completed = entry.loop ? segmentEnd >= base + duration : t < duration && segmentEnd >= duration;
            if (completed) {
                entry.dispatch(COMPLETE, "");
                if (!isCurrent(trackIndex, entry)) {
                    return false;
                }
            }
            first = false;
            t = segmentEnd;
        } while (entry.loop && t < to);
        return true;
    }
}
