/*
 * Stand-in for the Spine runtime's animation state data: user events registered on clip frames
 * (30 frames a second) and the clip durations they imply. With no skeleton file, a clip lasts
 * DEFAULT_DURATION seconds, or longer to reach past its last registered event.
 */
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpineAnimationStateData {
    public static final float DEFAULT_DURATION = 1f;

    static final class FrameEvent {
        final float time;
        final String name;

        FrameEvent(float time, String name) {
            this.time = time;
            this.name = name;
        }
    }

    private final Map<String, List<FrameEvent>> events = new HashMap<>();
    private float defaultMix;

    public void addEvent(String animationName, int frame, String eventName) {
        List<FrameEvent> list = events.computeIfAbsent(animationName, k -> new ArrayList<>());
        list.add(new FrameEvent(frame / SpineTrackEntry.FPS, eventName));
        list.sort((a, b) -> Float.compare(a.time, b.time));
    }

    List<FrameEvent> getEvents(String animationName) {
        List<FrameEvent> list = animationName == null ? null : events.get(animationName);
        return list == null ? Collections.emptyList() : list;
    }

    public float getDuration(String animationName) {
        List<FrameEvent> list = getEvents(animationName);
        float last = list.isEmpty() ? 0f : list.get(list.size() - 1).time + 1f / SpineTrackEntry.FPS;
        return Math.max(DEFAULT_DURATION, last);
    }

    public float getDefaultMix() {
        return defaultMix;
    }

    public void setDefaultMix(float value) {
        defaultMix = value;
    }
}
