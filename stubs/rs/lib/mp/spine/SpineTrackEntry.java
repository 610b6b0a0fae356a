/*
 * Stand-in for the Spine runtime's track entry: one clip on one track of an animation state. It
 * keeps the clip name, loop flag, track time (seconds, 30 frames a second), time scale, mix and
 * alpha, and tells its listener (state, event type, entry, event name) what happens to it:
 * 0 start, 1 interrupt, 2 end, 3 complete, 4 dispose, 5 user event.
 */
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    public static final float FPS = 30f;

    final SpineAnimationState state;
    final int trackIndex;
    final String animationName;
    final boolean loop;
    final float duration;
    /** Track time of the previous entry at which this queued entry starts. */
    float delay;
    SpineTrackEntry next;
    boolean current;
    boolean started;
    boolean disposed;
    private boolean completeForced;
    private boolean stopped;
    private float trackTime;
    private float timeScale = 1f;
    private float mixDuration;
    private float alpha = 1f;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private final List<Runnable> onComplete = new ArrayList<>();

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, boolean loop, float duration) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.duration = duration;
    }

    /** The clip name; null for an empty animation. */
    public String getAnimationName() {
        return animationName;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public boolean getLoop() {
        return loop;
    }

    public float getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(float value) {
        trackTime = value;
    }

    public float getTrackDuration() {
        return duration;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float value) {
        timeScale = value;
    }

    public float getMixDuration() {
        return mixDuration;
    }

    public void setMixDuration(float value) {
        mixDuration = value;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public int getFrameCount() {
        return Math.round(duration * FPS);
    }

    public int getFrame() {
        return (int) (trackTime * FPS);
    }

    public int getCurrentFrame() {
        return getFrame();
    }

    public void setFrame(int frame) {
        trackTime = frame / FPS;
    }

    /** Freezes the clip where it is: its time no longer runs. */
    public void stop() {
        stopped = true;
    }

    boolean isStopped() {
        return stopped;
    }

    /** True once the clip has played to its end (for a loop: its first loop). */
    public boolean isComplete() {
        return completeForced || (duration > 0f && trackTime >= duration);
    }

    public void setComplete(boolean value) {
        completeForced = value;
    }

    /** True while the entry waits in the queue behind the track's current entry. */
    public boolean isPending() {
        return !current && !disposed;
    }

    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() {
        return listener;
    }

    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> value) {
        listener = value;
    }

    public void removeListener() {
        listener = null;
    }

    public boolean isListenerPending() {
        return listener != null && !disposed;
    }

    /** Runs the action once, at the clip's next complete event. */
    public void runOnComplete(Runnable action) {
        onComplete.add(action);
    }

    void dispatch(int type, String eventName) {
        Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> l = listener;
        if (l != null) {
            l.invoke(state, type, this, eventName);
        }
        if (type == SpineAnimationState.COMPLETE && !onComplete.isEmpty()) {
            List<Runnable> actions = new ArrayList<>(onComplete);
            onComplete.clear();
            for (Runnable action : actions) {
                action.run();
            }
        }
    }

    @Override
    public String toString() {
        return "SpineTrackEntry(" + trackIndex + ", " + animationName + ", t=" + trackTime + "/" + duration + ")";
    }
}
