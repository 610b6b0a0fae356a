/*
 * Stand-in for a Spine skeleton: its current skin (a name, or a composite skin) and its slots
 * with their attachments. With no skeleton file, a slot exists once something is put in it.
 */
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpineSkeleton {
    private final Map<String, String> attachments = new LinkedHashMap<>();
    private String skin = "";
    private CppSpineCompositeSkin compositeSkin;

    public String getSkin() {
        return skin;
    }

    public void setSkin(String value) {
        skin = value == null ? "" : value;
        compositeSkin = null;
    }

    public void setSkin(CppSpineCompositeSkin value) {
        compositeSkin = value;
        skin = value == null ? "" : value.getName();
    }

    public CppSpineCompositeSkin getCompositeSkin() {
        return compositeSkin;
    }

    /** Every named skin is taken to exist; null for an empty name. */
    public SpineSkin findSkin(String name) {
        return name == null || name.isEmpty() ? null : new SpineSkin(name);
    }

    /** Setup pose: nothing to reset where nothing is posed. */
    public void setToSetupPose() {
    }

    public int getSlotCount() {
        return attachments.size();
    }

    public String getSlotAt(int index) {
        return new ArrayList<>(attachments.keySet()).get(index);
    }

    public boolean hasSlot(String slot) {
        return attachments.containsKey(slot);
    }

    public String getAttachment(String slot) {
        return attachments.get(slot);
    }

    public void setAttachment(String slot, String attachment) {
        attachments.put(slot, attachment == null ? "" : attachment);
    }

    void addSlot(String slot) {
        attachments.putIfAbsent(slot, "");
    }
}
