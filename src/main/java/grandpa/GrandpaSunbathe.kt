/*
 * A sunbathing routine that can start only in warm, dry daytime with the sun above 15 degrees of
 * elevation. onStart picks a facing and plays the start clip. Each onIdle call then queues one
 * clip, choosing stomach variants while the first track is a stomach clip and back variants
 * otherwise. After 120 seconds it queues the end clip, preceded by rotation2 when he is lying on
 * his stomach. getPlayDelay gives all sunbathe clips a fixed 0.75 delay, and canPlayWalkAnim
 * refuses walk animations over the stomach poses. SunbatheTween builds the lazy target.
 */
package grandpa

import arena.script.EventBus
import arena.script.ScriptTarget
import arena.command.PlayAnimationCommand
import arena.command.SingleAnimationCommand
import geom.Vector2
import kotlin.random.Random
import sound.SoundNames
import util.WeightedRandom
import app.script.Script

class GrandpaSunbathe() : GrandpaBase("grandpa_sunbathe"), EventBus.EventListener<EventBus.Event> {
    private var finished = false
    override val walkSpeedScale: Float
        get() = walkSpeed * 2f

    override fun onDispose() {
        eventBus().unsubscribe(this)
    }


    override fun canStart(): Boolean {
        val context = gameContext.context
        return !context.getModel().getSun().isDown() &&
                context.getTemperature() >= 16f &&
                context.getModel().getSun().position.elevation > 15.0 &&
                (context.weather?.precipitation ?: "no") == "no"
    }

    override fun onStart() {
        setDirection2(if (Random.nextBoolean()) 1 else 2)
        addCommand(PlayAnimationCommand("sunbathe/start"))
    }

    override fun onIdle() {
        // "rotation" counts as a stomach clip, so picking it in the back branch moves the next
        // call into the stomach branch.
        val isStomachLooping = listOf("sunbathe/idle_stomach", "sunbathe/rotation").contains(arenaActor.getFirstTrackName())
        // Once the limit passes, proceed ends the idle cycle, so the end clip is queued a single
        // time.
        if (finished || elapsedSeconds > 120f) {
            if (isStomachLooping) {
                addCommand(SingleAnimationCommand("sunbathe/rotation2"))
            }
            addCommand(SingleAnimationCommand("sunbathe/end"))
            proceed()
            finishScene()
            return
        }

        if (isStomachLooping){
            // The 3:1 weights give idle_stomach 75% and rotation2 25%. rotation2 is not in the
            // stomach list, so after it the next call falls back to the back variants.
            val variantIndex = WeightedRandom(
                3f to 0, 1f to 1
            ).pick()
            if (variantIndex == 0) {
                addCommand(SingleAnimationCommand("sunbathe/idle_stomach"))
            } else addCommand(SingleAnimationCommand("sunbathe/rotation2"))
            return
        }

        // The weights 2:2:1 mean 40% idle, 40% idle2 and 20% rotation.
        val variant = SoundNames.pickWeighted(2f to "sunbathe/idle", 2f to "sunbathe/idle2", 1f to "sunbathe/rotation")
        addCommand(SingleAnimationCommand(variant))
    }

    override fun canPlayWalkAnim(baseAnim: String): Boolean {
        // rotation2 is included here although it is not treated as a stomach loop in onIdle.
        if (listOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2").contains(baseAnim)) {
            return false
        }
        return super.canPlayWalkAnim(baseAnim)
    }
    private val lazyTween = lazy { SunbatheTween() }

    override val target: ScriptTarget
        get() = lazyTween.value

    override fun onEvent(event: EventBus.Event) {
    }

    override fun onResuming() {
        grandpa.applySkins()
    }

    private inner class SunbatheTween : ScriptTarget() {
        init {
            val rand = Random
            direction = if (rand.nextBoolean()) 1 else 2
            // duration lies in [0.4, 0.6) and scales the path. In mode 2 a duration of 0.5 gives a
            // purely horizontal delta of (75, 0).
            val duration = 0.4f + rand.nextFloat() * 0.2f
            val mode = rand.nextInt(3)
            val landscapeView = this@GrandpaSunbathe.navigation
            val delta: Vector2 = when (mode) {
                0 -> {
                    this.frameIndex = 0
                    // The delta is the vector between two landscape points, shortened by duration,
                    // and it is handed to setPath.
                    landscapeView.getPoint(52).position.minus(landscapeView.getPoint(this.frameIndex).position).times(duration)
                }

                1 -> {
                    this.frameIndex = 52
                    landscapeView.getPoint(50).position.minus(landscapeView.getPoint(52).position).times(duration)
                }

                else -> {
                    this.frameIndex = 46
                    Vector2(duration * 150f, 0f)
                }
            }
            setPath(delta)
        }

        override val owner: Script
            get() = this@GrandpaSunbathe
    }

    override fun getDirectionalAngle(walkAnim: String, isGrandpa: Boolean): String? {
        // For the end clip the grandpa gets the fixed angle rotation/0, and any other actor gets
        // none.
        if (walkAnim == "sunbathe/end") {
            return if (isGrandpa) "rotation/0" else null
        }
        return super.getDirectionalAngle(walkAnim, isGrandpa)
    }

    override fun getPlayDelay(layer: Int, name: String): Float {
        if (this.sunbatheAnimations.any { it == name }) {
            return sunbatheSpeed
        }
        return super.getPlayDelay(layer, name)
    }

    private val sunbatheAnimations: Array<String> = arrayOf("sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")
    private val sunbatheSpeed = 0.75f
}
