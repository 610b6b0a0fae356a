/*
 * Scene in which grandpa skates a random number of tricks and then leaves. A lazily created
 * SkateInteraction is started in onStart and stopped in onFinish. In mode "jump", onStart resumes
 * mid-jump near navigation point 18. Otherwise it either places grandpa at point 18 or walks him
 * in through points 3 and 18, then plays skates/start. Each onIdle plays one random trick until
 * performedCount reaches the count chosen at start; after that it queues the ending walk, the idle
 * and the gift task, and exits.
 */
package grandpa

import actions.IdleAction
import actions.WalkAction
import app.pig.PigJudgeScript
import app.scene.SkateInteraction
import collections.Lists
import arena.script.setTrackAnimation
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random
import kotlin.random.nextInt

class IceSkatingLevel : GrandpaBase(
    id = "grandpa_ice_skating",
) {
    private var mode: String? = null
    private var performedCount = 0
    private var iterations = 0

    val skateInteraction: SkateInteraction by lazy {
        createSkateInteraction()
    }

    init {
        setBlocking(true)
    }

    private fun createSkateInteraction(): SkateInteraction {
        return SkateInteraction(arena)
    }

    override fun onFinish() {
        skateInteraction.stop()
    }

    override fun isIgnoreActors(): Boolean {
        return grandpaState.isBlocked().not() && season == "winter"
    }

    override fun onStart() {
        skateInteraction.start()
        // nextInt(8..10) is inclusive, so grandpa performs 8, 9 or 10 tricks.
        iterations = Random.nextInt(8..10)

        grandpa.clothSkin = "cloth/sport2"

        if (mode == "jump") {
            // Start mid-jump at point 18
            trackQueue.clear()
            val navPoint = navigation.getPoint(18).position
            camera.setWorldX(navPoint.toFloatArray()[0] + 80f)
            camera.setWorldZ(navPoint.toFloatArray()[1] + 50f)

            val track: SpineTrackEntry? = trackQueue.setTrackAnimation(
                0,
                "skates/lastochka",
                false
            )
            stage = 1
            checkNotNull(track)
            // Spine track time is in seconds, so 220 / 30 ≈ 7.33 s into the animation, not its
            // start.
            track.trackTime = 220 / 30f
        } else {
            if (hasFlag(1)) {
                placeAtPoint(18)
                stage = 2
            } else {
                enterScene()
                addCommand(WalkAction(3))
                addCommand(WalkAction(18))
            }

            addCallback {
                grandpa.direction = 1
            }

            addCommand(SkateInteraction.Anim(skateInteraction, "skates/start"))
        }
    }

    override fun onIdle() {
        // Example: with iterations 9, calls 1 to 9 each play a trick and raise performedCount to
        // 9, and the tenth call ends the scene.
        if (performedCount >= iterations) {
            // About half the time, and only if the pig has no running script, the pig starts a
            // PigJudgeScript (the pig judges the skating).
            if (pig().isScriptRunning().not() && Random.nextFloat() < 0.5f) {
                pig().startScript(PigJudgeScript())
            }

            addCommand(SkateInteraction.Anim(skateInteraction, "skates/end"))
            addCommand(WalkAction(2))
            addCommand(IdleAction())
            addCommand(createGiftTask())

            exit()
        } else {
            performedCount++
            val animName: String = Lists.randomItem(skatingAnimations)
            addCommand(SkateInteraction.Anim(skateInteraction, animName))
        }
    }

    override fun acceptsBaseAnim(baseAnim: String): Boolean {
        return false
    }

    fun setMode(value: String?) {
        mode = value
    }

    companion object {
        private val skatingAnimations = arrayOf(
            "skates/skating",
            "skates/skating2",
            "skates/toe_loop",
            "skates/lastochka"
        )
    }
}
