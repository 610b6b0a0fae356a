/*
 * Owns one milk bowl spine actor for a VillageArena. It creates the bowl lazily, puts it on the
 * scene once it has loaded, and shows how full it is by parking the full_to_empty animation at a
 * time that matches the fill level. Callers use ensureBowlLoaded to create and place the bowl,
 * setFillLevel as it drains, and removeBowl to dispose it and drop its event. fullToEmptyTrack is
 * assigned only in placeBowl, so placeBowl must run before setFillLevel is called with any value
 * other than the current one.
 */
package app.level

import app.spine.SpineActor
import arena.script.ArenaActor
import arena.script.EventBus
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.max
import kotlin.math.min

class MilkBowlController(private val arena: VillageArena) {
    private lateinit var fullToEmptyTrack: SpineTrackEntry
    private var enabled = false
    private var bowl: SpineActor? = null
    private var fillLevel = 1f

    private fun placeBowl(bowl: SpineActor) {
        // Detaching first means a bowl that is placed again is not added to the scene twice.
        if (bowl.parent != null) arena.scene.removeChild(bowl)
        bowl.spineObject.setDefaultMix(0f)
        // The track is started and stopped at once, so it only serves as a seekable pose for the
        // fill level. A default mix of 0 means there is no crossfade into it.
        fullToEmptyTrack = bowl.setAnimation(0, "full_to_empty", false)
        fullToEmptyTrack.stop()
        setFillLevel(1f)
        // The bowl sits at resource point 2, shifted by bowlSize (43, 55).
        bowl.setWorldPositionXZ(arena.resourceSource.getNode(2).position.add(bowlSize))
        bowl.setWorldY(2.0f)
        bowl.setVisible(true)
        arena.scene.addChild(bowl)
        // removeBowl later removes this milk_bowl event by name.
        arena.eventBus.post(EventBus.Event("milk_bowl", null, enabled = true))
    }

    private fun notifyBowlLoaded(onLoaded: ((SpineActor) -> Unit)?, loaded: SpineActor, actor: SpineActor) {
        onLoaded?.invoke(loaded)
    }

    private fun notifyArenaBowlCreated(onLoaded: ((SpineActor) -> Unit)?, created: ArenaActor, actor: ArenaActor) {
        onLoaded?.invoke(created)
    }

    fun ensureBowlLoaded() {
        getOrCreateBowl { bowl ->
            placeBowl(bowl)
        }
    }

    fun isBowlOnStage(): Boolean = bowl?.parent != null

    /** Whether one can get to the bowl: it is on the scene and shown. */
    fun isReachable(): Boolean = bowl?.let { it.parent != null && it.isVisible } == true

    fun hasFill(): Boolean = fillLevel > 0f

    fun getFillLevel(): Float = fillLevel

    fun isEnabled(): Boolean = enabled

    fun removeBowl() {
        bowl?.let {
            if (it.parent != null) arena.scene.removeChild(it)
            it.dispose()
            bowl = null
            arena.eventBus.remove("milk_bowl")
        }
    }

    /**
     * The bowl is returned at once, even before it has loaded. onLoaded fires immediately for a
     * loaded bowl; otherwise it fires from a change listener, or for a new bowl from its load
     * listener. Each repeat call on a bowl that is still loading adds one more listener.
     */
    fun getOrCreateBowl(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val b = bowl
        if (b != null) {
            if (b.isLoaded) {
                onLoaded?.invoke(b)
            } else {
                b.changeEvent.addListener { loaded -> notifyBowlLoaded(onLoaded, b, loaded) }
            }
            return b
        }
        val actor = ArenaActor(arena).apply {
            setName("bowl")
            skin = "grandma"
            currentAnimation = defaultPrefix
            setSkel(arrayOf("${getName()}.skel"))
            setLoopAnimation("animation")
            setScale(0.78f)
        }
        bowl = actor
        actor.addLoadListener { loaded -> notifyArenaBowlCreated(onLoaded, actor, loaded) }
        return actor
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setFillLevel(level: Float) {
        // Equal values return early, so the setFillLevel(1f) call from placeBowl on a fresh
        // controller never touches the track.
        if (fillLevel == level) return
        fillLevel = min(1f, max(0f, level))
        // snap the track time to whole frames of 1/30 s
        val frame = ((1f - fillLevel) * 30).toInt()
        val time = frame / 30f
        fullToEmptyTrack.setTrackTime(time)
    }

    companion object {
        private val bowlSize = Vector2(43f, 55f)
        /**
         * 55 - 20 = 35.
         */
        val bowlOffsetY = bowlSize.toArray()[1] - 20f
    }
}
