/*
 * Shows a smoke sprite that plays only while a fixed daily fire schedule reads "on", or always in
 * debug mode. doInit builds the schedule monitor and sprite, which doAttach and the update methods
 * then use. Attaching adds the sprite, subscribes to schedule changes and applies size, intensity
 * and colors. Landscape-context changes refresh those parameters. Whenever the on state flips,
 * updatePlayState clears the sprite and refills it when turning on.
 */
package landscape.audio

import effects.SmokeSprite
import host.Host
import landscape.LandscapePart
import util.Clock
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.lib.mp.pixi.SpriteTree
import timer.ScheduleEntry
import timer.ScheduleMonitor

class FireSmokeEffect(f: Float) : LandscapePart("smoke") {

    private lateinit var smoke: SmokeSprite
    private lateinit var fireMonitor: ScheduleMonitor

    /**
     * Subscribed only while attached, so schedule changes restart or stop the smoke.
     */
    private val fireListener = EventListener<ScheduleEntry> {
        updatePlayState()
    }

    init {
        super.setDistance(f)
    }

    private val isFireOn: Boolean
        get() = fireMonitor.getValue() == "on" || debugMode

    private fun updateSmokeParams() {
        // A NaN radius becomes 0, a NaN intensity becomes 10, and debug mode forces intensity 5.
        val radius = getLandscapeContext().getSmokeRadius().let { if (it.isNaN()) 0f else it }
        var intensity = getLandscapeContext().getConditions().current.getValue().let { if (it.isNaN()) 10f else it }
        if (Clock.isDebug) {
            intensity = 5f
        }
        smoke.setIntensity(intensity)
        updateColorTransform()
        var rebuild = false
        if (smoke.getRadius() != radius) {
            rebuild = true
            smoke.setRadius(radius)
        }
        // The sprite is refilled only when the radius changed and the fire is burning.
        if (isFireOn && rebuild) {
            smoke.clear()
            smoke.fill()
        }
        updatePlayState()
    }

    private fun updateColorTransform() {
        // The color transform uses "snow" in winter and "ground" otherwise, computed for this
        // part's distance.
        val kind = if ("winter" == getLandscapeContext().getSeasonInfo().getSeasonId()) "snow" else "ground"
        val colorTransform = smoke.requestColorTransform()
        getLandscapeContext().computeColorTransform(colorTransform, getDistance(), kind)
        smoke.applyColorTransform()
    }

    private fun updatePlayState() {
        val isPlay = this.isPlay() && isFireOn
        // Does nothing when the play state already matches, so the sprite is not cleared
        // needlessly.
        if (smoke.isPlay() == isPlay) return
        smoke.clear()
        if (isPlay) {
            smoke.fill()
        }
        smoke.setPlay(isPlay)
    }

    override fun doAttach() {
        getContainer().addChild(smoke)
        fireMonitor.onChange.add(fireListener)
        updateSmokeParams()
        // Plays only if the part itself is playing and the fire is on.
        smoke.setPlay(isPlay() && isFireOn)
    }

    override fun doDetach() {
        getContainer().removeChild(smoke)
        fireMonitor.onChange.remove(fireListener)
    }

    override fun doDispose() {
        // The guard skips disposal when doInit never ran and the lateinit fields are unset.
        if (isInitialized) {
            fireMonitor.dispose()
            smoke.dispose()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Full or landscape changes redo all parameters; a light-only change just recolors.
        if (delta.all || delta.landscapeChanged) {
            updateSmokeParams()
        } else if (delta.lightChanged) {
            updateColorTransform()
        }
    }

    override fun doPlay(z: Boolean) {
        // On resume the sprite is refilled if the fire came on while the part was paused.
        if (z) updatePlayState() else smoke.setPlay(false)
    }

    override fun doInit() {
        // Built in doInit, so isFireOn and the other members that use the monitor work only after
        // init. For example, at moment 15 the latest entry is 14 "on", so the smoke plays.
        fireMonitor = ScheduleMonitor()
        // on/off schedule of the fire
        fireMonitor.setEntries(listOf(
            ScheduleEntry(7f, "on"),
            ScheduleEntry(10f, "off"),
            ScheduleEntry(14f, "on"),
            ScheduleEntry(16.083f, "off"),
            ScheduleEntry(19f, "on"),
            ScheduleEntry(20f, "off")
        ))
        fireMonitor.setMoment(getLandscapeContext().getModel().moment)
        val art = Host.getInstance().getAssets().getTextures().atlas as SpriteTree
        smoke = SmokeSprite(art.getTexture("Puff2"))
        val scale = this.getScale()
        smoke.setScaleX(scale)
        smoke.setScaleY(scale)
    }

    companion object {
        private val debugMode = Clock.isDebug || MpLogger.rd
    }
}
