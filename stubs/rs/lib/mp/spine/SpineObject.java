/*
 * Stand-in for the engine's Spine display object: a skeleton (by file name), its animation state
 * and state data, slot colours and alphas, bone scales, and actors attached to
 * slots. It is loaded once SpineLoader has loaded its container and it has a skeleton name;
 * update(dt) runs the animation state while it plays. Nothing is posed or drawn.
 */
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;

import geom.Rectangle;
import geom.Vector2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.SubTexture;

public class SpineObject extends DisplayObject {
    private boolean useCulling = true;
    private static int nextHandle;

    private final SpineAnimationStateData stateData = new SpineAnimationStateData();
    private final SpineAnimationState state = new SpineAnimationState(stateData);
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, float[]> slotColors = new HashMap<>();
    private final Map<String, Float> slotAlphas = new HashMap<>();
    private final Map<String, Vector2> boneScales = new HashMap<>();
    private final Map<String, DisplayObject> slotActors = new HashMap<>();
    private final float[] colorTransform = new float[20];
    private String skeletonName;
    private boolean loaded;
    private int skeletonHandle = -1;
    private boolean playing = true;

    public SpineAnimationState getState() {
        return state;
    }

    public SpineAnimationStateData getStateData() {
        return stateData;
    }

    public SpineSkeleton getSkeleton() {
        return skeleton;
    }

    public String getSkeletonName() {
        return skeletonName;
    }

    /** Names the skeleton file; null unloads the skeleton. */
    public void setSkeleton(String name) {
        skeletonName = name;
        if (name == null) {
            loaded = false;
            skeletonHandle = -1;
            state.clearTracks();
        }
    }

    /** Called by SpineLoader: the object is loaded once it names a skeleton. */
    public void load() {
        if (skeletonName != null && !isDisposed()) {
            loaded = true;
            skeletonHandle = nextHandle++;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getSkeletonHandle() {
        return skeletonHandle;
    }

    public String getAtlasSkeletonsHash() {
        return String.valueOf(skeletonName);
    }

    /** The skeleton's texture: there once the skeleton is loaded. */
    public SubTexture getTexture() {
        return loaded ? new SubTexture(0f, 0f) : null;
    }

    public boolean getPlaying() {
        return playing;
    }

    public void setPlaying(boolean value) {
        playing = value;
    }

    public void setDefaultMix(float value) {
        stateData.setDefaultMix(value);
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop, boolean inertia) {
        return state.setAnimation(trackIndex, name, loop);
    }

    /** Whether the skeleton is skipped while off screen; nothing is drawn here, so it is only kept. */
    public void setUseCulling(boolean value) {
        useCulling = value;
    }

    /** Runs the animation state forward by dt seconds while playing. */
    public void update(float dt) {
        if (playing && !isDisposed()) {
            state.update(dt);
        }
    }

    /** Bounds of the posed skeleton: empty where nothing is posed. */
    public Rectangle getBounds(int mode) {
        return new Rectangle();
    }

    public Vector2 getBonePosition(String bone) {
        return new Vector2();
    }

    public void setBoneScale(String bone, Vector2 scale) {
        boneScales.put(bone, scale.copy());
    }

    public Vector2 getBoneScale(String bone) {
        return boneScales.get(bone);
    }

    public void setAttachment(String slot, String attachment) {
        skeleton.setAttachment(slot, attachment);
    }

    public float getSlotAlpha(String slot) {
        Float alpha = slotAlphas.get(slot);
        return alpha == null ? 1f : alpha;
    }

    public void setSlotAlpha(String slot, float alpha) {
        skeleton.addSlot(slot);
        slotAlphas.put(slot, alpha);
    }

    public void setSlotColor4(String slot, float[] color) {
        skeleton.addSlot(slot);
        slotColors.put(slot, color);
    }

    /** The object's shared colour transform, for the caller to fill and apply. */
    public float[] requestColorTransform() {
        return colorTransform;
    }

    public void applyColorTransform() {
    }

    public float[] getSlotColorTransform(String slot) {
        return slotColorTransforms.get(slot);
    }

    public void setSlotColorTransform(String slot, float[] transform) {
        setSlotColorTransform(slot, transform, false);
    }

    /** Keeps a copy of the transform when `copy` is set, the array itself otherwise. */
    public void setSlotColorTransform(String slot, float[] transform, boolean copy) {
        skeleton.addSlot(slot);
        slotColorTransforms.put(slot, copy && transform != null ? transform.clone() : transform);
    }

    public void attachActorToSlot(String slot, String bone, float mass, float scale, float angBias, float sx, float sy,
                                  float x, float y, float mixDuration, boolean discardSlot, DisplayObject actor) {
        skeleton.addSlot(slot);
        slotActors.put(slot, actor);
    }

    public DisplayObject getSlotActor(String slot) {
        return slotActors.get(slot);
    }

    public void removeSkeletonFromSlot(String slot) {
        slotActors.remove(slot);
    }

    @Override
    public void dispose() {
        state.clearTracks();
        slotActors.clear();
        loaded = false;
        super.dispose();
    }
}
